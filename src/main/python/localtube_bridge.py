"""LocalTube's bridge to yt-dlp, run by Chaquopy: lists a video's tracks and downloads one of them."""
import json
import os

import yt_dlp
from yt_dlp.utils import ContentTooShortError, DownloadError

try:  # yt-dlp 2023.07 and later raise its own network errors
    from yt_dlp.networking.exceptions import TransportError
    TRANSIENT = (OSError, ContentTooShortError, TransportError)
except ImportError:
    TRANSIENT = (OSError, ContentTooShortError)

# The YouTube player clients asked in turn. A track keeps the first client that listed it, and its
# download asks that client again, since a format's address is only good for the client it came from.
CLIENTS = ("android", "ios", "web")
ATTEMPTS = 3


class Cancelled(Exception):
    pass


def _options(client, **extra):
    return dict(quiet=True, no_warnings=True, noprogress=True,
                extractor_args={"youtube": {"player_client": [client]}}, **extra)


def _track(f, client):
    """The catalog entry of a format, or None when the app can't save it."""
    vcodec, acodec, ext = f.get("vcodec") or "none", f.get("acodec") or "none", f.get("ext")
    track = {"id": f["format_id"], "client": client, "container": ext}
    if vcodec == "none" and (ext == "m4a" and acodec.startswith("mp4a") or ext == "webm" and acodec == "opus"):
        return dict(track, rate=f.get("abr") or f.get("tbr") or 0, codec="opus" if acodec == "opus" else "aac")
    if acodec != "none":
        return None
    if ext == "mp4" and vcodec.startswith("avc1"):
        hdr = False
    elif ext == "webm" and vcodec.startswith("vp09.02") and f.get("dynamic_range") not in (None, "SDR"):
        hdr = True
    else:
        return None
    return dict(track, width=f.get("width") or 0, height=f.get("height") or 0, fps=f.get("fps") or 0,
                rate=f.get("tbr") or 0, quality=f.get("format_note") or "", hdr=hdr)


def inspect(url, hdr):
    """The catalog as JSON: title, video tracks (HDR ones only when hdr is true) and audio tracks."""
    catalog, seen, failure = {"videos": [], "audios": []}, set(), None
    for client in CLIENTS:
        try:
            with yt_dlp.YoutubeDL(_options(client)) as ydl:
                info = ydl.extract_info(url, download=False, process=False)
        except DownloadError as error:
            failure = error
            continue
        if info.get("title"):
            catalog.setdefault("title", info["title"])
        for f in info.get("formats") or []:
            track = _track(f, client)
            if track is None or track["id"] in seen or track.get("hdr") and not hdr:
                continue
            seen.add(track["id"])
            catalog["videos" if "hdr" in track else "audios"].append(track)
    if failure is not None and not seen:
        raise failure
    return json.dumps(catalog, ensure_ascii=False)


def _remove(path):
    for leftover in (path, path + ".part", path + ".ytdl"):
        if os.path.exists(leftover):
            os.remove(leftover)


def _transient(cause):
    """A lost connection or a server error may pass on a retry; a refused or missing format won't."""
    status = getattr(cause, "status", None) or getattr(cause, "code", None)
    if isinstance(status, int):
        return status >= 500
    return isinstance(cause, TRANSIENT)


def download(url, format_id, client, output_path, progress):
    """Writes exactly that format to exactly that path; progress is the app's ProgressRelay."""
    def hook(status):
        if progress.isCancelled():
            raise Cancelled("下载已取消")
        total = status.get("total_bytes") or status.get("total_bytes_estimate")
        if status["status"] == "finished":
            progress.update(1.0)
        elif total:
            progress.update(status.get("downloaded_bytes", 0) / total)

    options = _options(client, format=format_id, outtmpl=output_path, progress_hooks=[hook],
                       overwrites=True, continuedl=False, fixup="never")
    for attempt in range(1, ATTEMPTS + 1):
        try:
            with yt_dlp.YoutubeDL(options) as ydl:
                ydl.download([url])
            progress.diagnostic(attempt, "success")
            return
        except Cancelled:
            _remove(output_path)
            progress.diagnostic(attempt, "cancelled")
            raise
        except DownloadError as error:
            _remove(output_path)
            cause = error.exc_info[1] if error.exc_info else None
            retry = attempt < ATTEMPTS and _transient(cause)
            progress.diagnostic(attempt, ("retry " if retry else "failed ") + type(cause or error).__name__)
            if not retry:
                raise
