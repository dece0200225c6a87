"""Stand-in for YouTube, which can't be reached here: a yt-dlp extractor plugin that claims the https
links of youtube.com, www.youtube.com, m.youtube.com and youtu.be and answers from the folder named
by LOCALTUBE_MEDIA. <video id>/info.json holds the title and the formats, with yt-dlp's keys and
"clients", the player clients that list the format; <video id>/<format_id>.<ext> is that format's
media, served from a loopback HTTP server on a free port."""
import functools
import http.server
import json
import os
import threading

from yt_dlp.extractor.common import InfoExtractor
from yt_dlp.utils import ExtractorError

_server = None


class _QuietHandler(http.server.SimpleHTTPRequestHandler):
    def log_message(self, *args):
        pass


def _port(root):
    global _server
    if _server is None:
        _server = http.server.ThreadingHTTPServer(
            ("localhost", 0), functools.partial(_QuietHandler, directory=root))
        _server.handle_error = lambda *args: None  # a cancelled download drops its connection
        threading.Thread(target=_server.serve_forever, daemon=True).start()
    return _server.server_address[1]


class LocalTubeYoutubeIE(InfoExtractor):
    _VALID_URL = (r"https://(?:(?:www\.|m\.)?youtube\.com/(?:watch\?(?:[^#]*&)?v=|shorts/)|youtu\.be/)"
                  r"(?P<id>[\w-]+)")

    def _real_extract(self, url):
        video_id = self._match_id(url)
        root = os.environ["LOCALTUBE_MEDIA"]
        try:
            with open(os.path.join(root, video_id, "info.json"), encoding="utf-8") as file:
                info = json.load(file)
        except FileNotFoundError:
            raise ExtractorError("Video unavailable", expected=True, video_id=video_id)
        clients = set(self._configuration_arg("player_client", ie_key="youtube"))
        port = _port(root)
        formats = [dict(f, url=f"http://localhost:{port}/{video_id}/{f['format_id']}.{f['ext']}")
                   for f in info["formats"] if not clients or clients & set(f.get("clients", []))]
        return {"id": video_id, "title": info["title"], "formats": formats}
