#!/usr/bin/env python3
"""Stand-in for the app's remote servers, for tests and local runs.

Serves every API call, push endpoint, image and video the app uses, computed
from stubs/catalogue.json and the request. Normally started by stubs/serve.

Listens on 127.0.0.1:80 (HTTP) and 127.0.0.1:443 (HTTPS, with stubs/run/cert.pem
and stubs/run/key.pem, which stubs/serve creates). The Host header is ignored:
the answer depends only on the path and the parameters.

Log: stubs/run/server.log, appended, one line per request:
    METHOD HOST PATH?QUERY
    METHOD HOST PATH?QUERY FORMBODY      (POST with a non-empty body, body as sent)
e.g. POST cdn1.videoapp.example /android/push/gcm.php?shareRegId=true regId=abc&email=a%40b.example
HOST is the Host header without a port ("-" when missing).

Push state (registrations {regId: email}, subscriptions {regId: [uid, ...]})
is kept in memory and rewritten to stubs/run/push.json on every change.
"""
import base64
import hashlib
import json
import os
import ssl
import struct
import sys
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
RUN = os.path.join(HERE, "run")
PAGE = 20
LIST_MAX = 10
IMG = "https://img.video-site.example"
MEDIA = "https://media.video-site.example"

with open(os.path.join(HERE, "catalogue.json"), encoding="utf-8") as f:
    CAT = json.load(f)
CHANNELS = {c["uid"]: c for c in CAT["channels"]}
VIDEOS = {v["uid"]: v for v in CAT["videos"]}
BY_VIDEO_ID = {v["video_id"]: v for v in CAT["videos"]}

lock = threading.Lock()
log_file = None
push = {"registrations": {}, "subscriptions": {}}


class NotFound(Exception):
    pass


class BadRequest(Exception):
    pass


# ---------- helpers over the catalogue ----------

def newest(videos):
    return sorted(videos, key=lambda v: (v["published"], int(v["uid"])), reverse=True)


def most_viewed(items):
    return sorted(items, key=lambda x: (x["views"], int(x["uid"])), reverse=True)


def of_category(cat):
    return [v for v in CAT["videos"] if v["category"] == cat]


def thumb(v):
    return f"{IMG}/vi/{v['video_id']}/mqdefault.jpg"


def channel_image(c):
    return f"{IMG}/ch/{c['uid']}.jpg"


def video_entry(v):
    return {"uid": v["uid"], "name": v["title"], "channel": CHANNELS[v["channel"]]["name"],
            "views": str(v["views"]), "image": thumb(v)}


def channel_entry(c):
    return {"uid": c["uid"], "name": c["name"], "channel": c["description"],
            "views": str(c["views"]), "image": channel_image(c)}


def video_list(name, videos):
    entries = [video_entry(v) for v in videos[:LIST_MAX]]
    return [{"results": len(entries), "name": name, "entry": entries}]


def channel_list(name, channels):
    entries = [channel_entry(c) for c in channels[:LIST_MAX]]
    return [{"results": len(entries), "name": name, "entry": entries}]


def page(items, token):
    """Returns (items of the page, token of the next page or "")."""
    try:
        offset = int(base64.urlsafe_b64decode(token.encode()).decode().split("=", 1)[1]) if token else 0
    except Exception:
        raise BadRequest("bad token")
    if offset < 0:
        raise BadRequest("bad token")
    nxt = offset + PAGE
    next_token = base64.urlsafe_b64encode(f"offset={nxt}".encode()).decode() if nxt < len(items) else ""
    return items[offset:nxt], next_token


def need(p, name):
    value = p.get(name, "")
    if not value:
        raise BadRequest(f"missing parameter {name}")
    return value


# ---------- API calls ----------

def api(p):
    ep = p.get("ep", "")
    if ep == "list-trending":
        return video_list("Trending", newest(CAT["videos"]))
    if ep == "list-bollywood":
        return video_list("Bollywood", newest(of_category("bollywood")))
    if ep == "list-trailers":
        return video_list("Trailers", newest(of_category("trailer")))
    if ep == "list-most-viewed":
        return video_list("Most Viewed", most_viewed(CAT["videos"]))
    if ep == "list-channels":
        return channel_list("Featured Channels", [c for c in CAT["channels"] if c["featured"]])
    if ep == "search-videos":
        q = p.get("q", "").strip().lower()
        found = newest([v for v in CAT["videos"] if q and q in v["title"].lower()])
        items, token = page(found, p.get("token", ""))
        return [{"results": len(found), "token": token, "name": "Search",
                 "entry": [video_entry(v) for v in items]}]
    if ep == "list-videos":
        c = CHANNELS.get(p.get("uid", ""))
        if c is None:
            raise NotFound("unknown channel")
        videos = newest([v for v in CAT["videos"] if v["channel"] == c["uid"]])
        items, token = page(videos, p.get("token", ""))
        return [{"name": c["name"], "channel": c["description"], "views": str(c["views"]),
                 "image": channel_image(c), "token": token, "results": len(videos),
                 "entry": [{"uid": v["uid"], "name": v["title"], "publish_time": v["published"],
                            "views": str(v["views"]), "image": thumb(v)} for v in items]}]
    if ep == "list-related":
        v = VIDEOS.get(p.get("uid", ""))
        if v is None:
            raise NotFound("unknown video")
        c = CHANNELS[v["channel"]]
        related = newest([o for o in CAT["videos"] if o["channel"] == c["uid"] and o["uid"] != v["uid"]])
        return [{"title": v["title"], "publish_time": v["published"], "views": str(v["views"]),
                 "drama_name": c["name"], "drama_uid": c["uid"], "channel_name": c["name"],
                 "video_uid": v["video_id"], "entry": [video_entry(o) for o in related[:LIST_MAX]]}]
    if ep == "play-links":
        v = BY_VIDEO_ID.get(p.get("v_id", ""))
        if v is None:
            raise NotFound("unknown video")
        return {"sd": f"{MEDIA}/videos/{v['video_id']}_sd.mp4",
                "hd": f"{MEDIA}/videos/{v['video_id']}_hd.mp4" if v["hd"] else "null"}
    raise NotFound("unknown endpoint")


def dramas(p):
    ep = p.get("ep", "")
    if ep == "list-latest-episodes":
        return video_list("Latest Episodes", newest(of_category("episode")))
    if ep == "list-popular-shows":
        return channel_list("Popular Shows", most_viewed(CAT["channels"]))
    if ep == "list-latest-osts":
        return video_list("Latest OSTs", newest(of_category("ost")))
    if ep == "list-popular-osts":
        return video_list("Popular OSTs", most_viewed(of_category("ost")))
    raise NotFound("unknown endpoint")


def save_push():
    tmp = os.path.join(RUN, "push.json.tmp")
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(push, f, indent=1, sort_keys=True)
    os.replace(tmp, os.path.join(RUN, "push.json"))


def gcm(p):
    with lock:
        if p.get("shareRegId") == "true":
            push["registrations"][need(p, "regId")] = p.get("email", "")
        elif p.get("subscribe") == "true" or p.get("unsubscribe") == "true":
            reg, uid = need(p, "regId"), need(p, "uid")
            if uid not in CHANNELS:
                raise NotFound("unknown channel")
            subs = push["subscriptions"].setdefault(reg, [])
            if p.get("subscribe") == "true":
                if uid not in subs:
                    subs.append(uid)
            else:
                if uid in subs:
                    subs.remove(uid)
                if not subs:
                    del push["subscriptions"][reg]
        else:
            raise NotFound("unknown push call")
        save_push()
    return {"success": 1}


# ---------- files ----------

def png(key):
    r, g, b = hashlib.sha1(key.encode()).digest()[:3]
    width, height = 64, 36
    raw = (b"\x00" + bytes((r, g, b)) * width) * height

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def mp4(key, size):
    ftyp = struct.pack(">I", 24) + b"ftypisom" + struct.pack(">I", 0x200) + b"isommp41"
    body, block = bytearray(), key.encode()
    while len(body) < size - 32:
        block = hashlib.sha256(block).digest()
        body += block
    body = bytes(body[:size - 32])
    return ftyp + struct.pack(">I", 8 + len(body)) + b"free" + body


def file_for(path):
    parts = path.strip("/").split("/")
    if len(parts) == 3 and parts[0] == "vi" and parts[1] in BY_VIDEO_ID and parts[2].endswith(".jpg"):
        return "image/png", png("video " + parts[1])
    if len(parts) == 2 and parts[0] == "ch" and parts[1].endswith(".jpg") and parts[1][:-4] in CHANNELS:
        return "image/png", png("channel " + parts[1][:-4])
    if len(parts) == 2 and parts[0] == "videos" and parts[1].endswith(".mp4"):
        vid, _, quality = parts[1][:-4].rpartition("_")
        v = BY_VIDEO_ID.get(vid)
        if v is not None and (quality == "sd" or (quality == "hd" and v["hd"])):
            return "video/mp4", mp4(f"{vid} {quality}", 30000 if quality == "sd" else 60000)
    raise NotFound("no such file")


# ---------- HTTP ----------

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    timeout = 60

    def setup(self):
        super().setup()
        if isinstance(self.connection, ssl.SSLSocket):
            self.connection.do_handshake()

    def do_GET(self):
        self.answer()

    def do_POST(self):
        self.answer()

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            body = b""
            while True:
                n = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if n == 0:
                    while self.rfile.readline().strip():
                        pass
                    return body
                body += self.rfile.read(n)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def answer(self):
        body = self.read_body().decode("utf-8", "replace")
        host = self.headers.get("Host") or "-"
        if host.rpartition(":")[2].isdigit():
            host = host.rpartition(":")[0]
        line = f"{self.command} {host} {self.path}"
        if self.command == "POST" and body:
            line += " " + body.replace("\r", " ").replace("\n", " ")
        with lock:
            log_file.write(line + "\n")
            log_file.flush()

        url = urlsplit(self.path)
        p = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        if body:
            p.update({k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()})
        try:
            if url.path == "/android/api.php":
                self.send(200, "application/json", api(p))
            elif url.path == "/dramas/dramas2.php":
                self.send(200, "application/json", dramas(p))
            elif url.path == "/android/push/gcm.php":
                self.send(200, "application/json", gcm(p))
            else:
                self.send(200, *file_for(url.path))
        except NotFound as e:
            self.send(404, "application/json", {"success": 0, "error": str(e)})
        except BadRequest as e:
            self.send(400, "application/json", {"success": 0, "error": str(e)})

    def send(self, status, ctype, data):
        if ctype == "application/json":
            data = json.dumps(data, ensure_ascii=False).encode("utf-8")
            ctype += "; charset=utf-8"
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        pass


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        if isinstance(sys.exc_info()[1], (ssl.SSLEOFError, ConnectionError)):
            return  # e.g. the port probes of stubs/serve
        print(f"error serving {client_address}: {sys.exc_info()[1]!r}", file=sys.stderr, flush=True)


def main():
    global log_file
    os.makedirs(RUN, exist_ok=True)
    log_file = open(os.path.join(RUN, "server.log"), "a", encoding="utf-8")
    save_push()
    http = Server(("127.0.0.1", 80), Handler)
    https = Server(("127.0.0.1", 443), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(RUN, "cert.pem"), os.path.join(RUN, "key.pem"))
    https.socket = ctx.wrap_socket(https.socket, server_side=True, do_handshake_on_connect=False)
    threading.Thread(target=https.serve_forever, daemon=True).start()
    http.serve_forever()


if __name__ == "__main__":
    main()
