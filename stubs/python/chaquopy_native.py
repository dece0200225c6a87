"""Stand-in for Chaquopy's native Python, which exists only on a phone: the child process that the
shadows in stubs/java start. It reads one JSON request a line on stdin and answers on the stdout it
was started with; anything else printed (yt-dlp's own output) goes to stderr."""
import importlib
import itertools
import json
import os
import sys

channel = os.fdopen(os.dup(1), "w", encoding="utf-8")
os.dup2(2, 1)
sys.stdout = sys.stderr
objects = {}
# Handles differ from one process to the next, so that a Java object left from an earlier process
# (closed later by its finalizer) never names an object of this one.
handles = itertools.count(os.getpid() * 1_000_000 + 1)


def send(message):
    channel.write(json.dumps(message) + "\n")
    channel.flush()


def receive():
    line = sys.stdin.readline()
    if not line:
        sys.exit(0)
    return json.loads(line)


class JavaObject:
    """A Java argument: each method call goes back to the JVM, which answers while the call runs."""

    def __init__(self, index):
        self.index = index

    def __getattr__(self, name):
        def method(*args):
            send({"invoke": self.index, "name": name, "args": list(args)})
            reply = receive()
            if "error" in reply:
                raise RuntimeError(reply["error"])
            return reply.get("value")
        return method


def handle(value):
    if value is None:
        return 0
    ref = next(handles)
    objects[ref] = value
    return ref


def answer(request):
    if request["op"] == "module":
        return {"ref": handle(importlib.import_module(request["name"]))}
    target = objects[request["ref"]]
    if request["op"] == "str":
        return {"value": str(target)}
    args = [JavaObject(arg["java"]) if isinstance(arg, dict) else arg for arg in request["args"]]
    return {"ref": handle(getattr(target, request["name"])(*args))}


while True:
    request = receive()
    for ref in request.get("free", []):
        objects.pop(ref, None)
    try:
        reply = answer(request)
    except Exception as error:
        reply = {"error": f"{type(error).__name__}: {error}"}
    send(reply)
