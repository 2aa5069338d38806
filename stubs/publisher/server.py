#!/usr/bin/env python3
"""Stand-in for the publisher's services, which can't be had here (a test double, not the real
service). One process serves every host the app names (the hosts file made by stubs/setup.sh maps
them all to 127.0.0.1): plain HTTP on one port, HTTPS on another with a given self-signed cert.

  activation  /init/                              licence check: always refused (rc -1 / -3)
  sync        /check/version/ /check/updates/ /check/series/   computed from the content folder
              /check/rights/                      licence keys: always refused (rc -4 / -3)
  files       /files/series/... /files/res/... /files/apk/...  the URLs the sync answers give
  box API     /api/oauth/token                    any caller gets a fresh token
              /api/managements/box/config, /api/managements/box/stat/connect
                                                  keep the box's settings, code 0, has_editab false
  logs        /log/                               POST keeps the message, GET lists them (JSON)

Content folder (CONTENT):
  series/<PUB>/<CAT>/<GROUP>/<SERIE>/<files>   as ENPC/series on the box; series id PUB_CAT_GROUP_SERIE
                                               (so no "_" inside a part); group id = right name
                                               PUB_CAT_GROUP
  res/<any/relative/path>                      as ENPC/res on the box
  apk/<name>-<version>.apk                     newest version is offered when above the one sent
State folder (STATE): boxes.json (box settings, rights last sent per uid), log/messages.jsonl.

Request bodies: JSON object, or form fields (a list as repeated fields, "name[]" fields or one
JSON-array field); query-string fields are read too.

Usage: server.py CONTENT STATE --cert CERT --key KEY [--address 127.0.0.1] [--http-port 80]
       [--https-port 443]
"""
import argparse
import base64
import hashlib
import ipaddress
import json
import os
import re
import secrets
import ssl
import sys
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

KNOWN_HOSTS = {"activation.service.example", "api.boxservice.example", "updates.example",
               "api.example", "sync.media-service.example", "api.partner-service.example",
               "logs.example", "localhost"}
DEFAULT_HOST = "sync.media-service.example"
TOKEN_LIFETIME = 3600

# Return codes the app knows (EsperanceRequest)
RC_OK, RC_UNKNOWN_INIT_CODE, RC_INIT_INVALID_REQUEST, RC_INVALID_UID, RC_INVALID_NAME = 1, -1, -3, -4, -5


class Store:
    """The content folder (read on every request) and the state kept between requests."""

    def __init__(self, content, state):
        self.content = os.path.abspath(content)
        self.state = os.path.abspath(state)
        self.lock = threading.Lock()
        self.tokens = {}  # access token -> (state, expiry)
        os.makedirs(os.path.join(self.state, "log"), exist_ok=True)
        self.boxes_file = os.path.join(self.state, "boxes.json")
        self.log_file = os.path.join(self.state, "log", "messages.jsonl")
        try:
            with open(self.boxes_file) as f:
                self.data = json.load(f)
        except (OSError, ValueError):
            self.data = {"boxes": {}, "rights": {}}

    def save(self):
        tmp = self.boxes_file + ".tmp"
        with open(tmp, "w") as f:
            json.dump(self.data, f, indent=1, sort_keys=True)
        os.replace(tmp, self.boxes_file)

    def path(self, *parts):
        """A path inside the content folder, or None if the parts would leave it."""
        p = os.path.realpath(os.path.join(self.content, *parts))
        return p if p == self.content or p.startswith(self.content + os.sep) else None

    # --- what the folder holds, in the forms the app sends (IAccessMediaAndRessource) ---

    @staticmethod
    def digest(folder):
        """Base64 SHA-1 over the sizes of the folder's entries sorted by name (getDigest)."""
        sha1 = hashlib.sha1()
        for name in sorted(os.listdir(folder)):
            sha1.update(str(os.path.getsize(os.path.join(folder, name))).encode())
        return base64.b64encode(sha1.digest()).decode()

    def series(self):
        """Series id PUB_CAT_GROUP_SERIE -> fingerprint, for each series folder."""
        found = {}
        root = os.path.join(self.content, "series")
        for dirpath, dirnames, _ in os.walk(root):
            parts = os.path.relpath(dirpath, root).split(os.sep)
            if len(parts) == 4:
                dirnames.clear()
                if not any("_" in p for p in parts):
                    found["_".join(parts)] = self.digest(dirpath)
        return found

    def resources(self):
        """Relative path (with "/") -> size, for each file under res/."""
        found = {}
        root = os.path.join(self.content, "res")
        for dirpath, _, filenames in os.walk(root):
            for name in filenames:
                full = os.path.join(dirpath, name)
                found[os.path.relpath(full, root).replace(os.sep, "/")] = os.path.getsize(full)
        return found

    def newest_apk(self):
        """(version tuple, version text, file name) of the newest apk/<name>-<version>.apk."""
        best = None
        folder = os.path.join(self.content, "apk")
        for name in os.listdir(folder) if os.path.isdir(folder) else []:
            m = re.fullmatch(r".*-([0-9][0-9.]*)\.apk", name)
            if m:
                key = version_key(m.group(1))
                if best is None or key > best[0]:
                    best = (key, m.group(1), name)
        return best


def version_key(text):
    return tuple(int(n) for n in re.findall(r"\d+", text or ""))


def split_entries(entries):
    """["name$value", ...] -> {name: value}, split on the last "$"."""
    out = {}
    for entry in entries:
        name, _, value = str(entry).rpartition("$")
        if name:
            out[name] = value
    return out


class Handler(BaseHTTPRequestHandler):
    server_version = "PublisherStandIn/1"
    timeout = 30

    def setup(self):
        super().setup()
        if isinstance(self.request, ssl.SSLSocket):
            self.request.do_handshake()

    # --- request reading ---

    def read_params(self):
        """Fields of the query string and of the body (JSON object or form)."""
        url = urllib.parse.urlsplit(self.path)
        params = urllib.parse.parse_qs(url.query, keep_blank_values=True)
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        ctype = self.headers.get("Content-Type", "")
        charset = (re.search(r"charset=([\w.-]+)", ctype) or [None, "utf-8"])[1]
        self.json_body = None
        if body.lstrip().startswith(b"{") or "json" in ctype:
            try:
                self.json_body = json.loads(body.decode(charset, "replace"))
            except ValueError:
                self.json_body = None
            if isinstance(self.json_body, dict):
                for k, v in self.json_body.items():
                    params[k] = v if isinstance(v, list) else [v]
        elif body:
            form = urllib.parse.parse_qs(body.decode("ascii", "replace"), keep_blank_values=True,
                                         encoding=charset, errors="replace")
            for k, v in form.items():
                params.setdefault(k[:-2] if k.endswith("[]") else k, []).extend(v)
        self.params = params

    def one(self, name):
        value = (self.params.get(name) or [None])[0]
        return value if value is None or isinstance(value, str) else json.dumps(value)

    def many(self, name):
        values = self.params.get(name) or []
        if len(values) == 1 and isinstance(values[0], str) and values[0].startswith("["):
            try:
                values = json.loads(values[0])
            except ValueError:
                pass
        return [str(v) for v in values if v is not None and v != ""]

    def base_url(self):
        """scheme://host/ of this request, when the host is one the stand-in serves."""
        host = self.headers.get("Host") or DEFAULT_HOST
        name = host.rsplit(":", 1)[0] if not host.endswith("]") else host
        try:
            ok = ipaddress.ip_address(name.strip("[]")).is_loopback
        except ValueError:
            ok = name in KNOWN_HOSTS
        scheme = "https" if isinstance(self.request, ssl.SSLSocket) else "http"
        return "%s://%s/" % (scheme, host if ok else DEFAULT_HOST)

    # --- answers ---

    def send_json(self, obj, status=200):
        data = json.dumps(obj).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        path = urllib.parse.unquote(urllib.parse.urlsplit(self.path).path)
        if path.startswith("/files/"):
            return self.send_file(path[len("/files/"):])
        if path == "/log/":
            return self.list_logs()
        return self.do_POST()

    def do_POST(self):
        self.read_params()
        route = {
            "/init/": self.init,
            "/check/rights/": self.check_rights,
            "/check/version/": self.check_version,
            "/check/updates/": self.check_updates,
            "/check/series/": self.check_series,
            "/api/oauth/token": self.token,
            "/api/managements/box/config": self.box_config,
            "/api/managements/box/stat/connect": self.box_connect,
            "/log/": self.post_log,
        }.get(urllib.parse.urlsplit(self.path).path)
        if route is None:
            return self.send_json({"error": "not found"}, 404)
        route()

    # --- licence checks: always refused ---

    def init(self):
        if not self.one("uid") or not self.one("code"):
            return self.send_json({"rc": RC_INIT_INVALID_REQUEST})
        self.send_json({"rc": RC_UNKNOWN_INIT_CODE})

    def check_rights(self):
        self.send_json({"rc": RC_INVALID_UID if self.one("uid") else RC_INIT_INVALID_REQUEST})

    # --- sync ---

    def check_version(self):
        uid, version = self.one("uid"), self.one("v")
        if not uid or not version:
            return self.send_json({"rc": RC_INIT_INVALID_REQUEST})
        rights = sorted(set(self.many("r")))
        store = self.server.store
        with store.lock:
            changed = store.data["rights"].get(uid) != rights
            store.data["rights"][uid] = rights
            store.save()
        answer = {"rc": RC_OK, "c": changed}
        apk = store.newest_apk()
        if apk and apk[0] > version_key(version):
            answer["n"] = apk[1]
            answer["u"] = self.base_url() + "files/apk/" + urllib.parse.quote(apk[2])
        self.send_json(answer)

    def check_updates(self):
        uid = self.one("uid")
        if not uid:
            return self.send_json({"rc": RC_INIT_INVALID_REQUEST})
        store = self.server.store
        box_series = split_entries(self.many("s"))
        box_res = split_entries(self.many("f"))
        with store.lock:
            groups = set(store.data["rights"].get(uid, []))
        groups |= {sid.rsplit("_", 1)[0] for sid in box_series}
        series, res = store.series(), store.resources()
        self.send_json({
            "rc": RC_OK,
            "r": {"u": self.base_url() + "files/res/",
                  "f": sorted(p for p, size in res.items() if box_res.get(p) != str(size)),
                  "d": sorted(p for p in box_res if p not in res)},
            "n": sorted(s for s in series if s.rsplit("_", 1)[0] in groups and s not in box_series),
            "u": sorted(s for s in box_series if s in series and series[s] != box_series[s]),
            "o": sorted(s for s in box_series if s not in series),
        })

    def check_series(self):
        uid, name = self.one("uid"), self.one("n")
        if not uid or not name:
            return self.send_json({"rc": RC_INIT_INVALID_REQUEST})
        parts = name.split("_")
        folder = self.server.store.path("series", *parts) if len(parts) == 4 else None
        if not folder or not os.path.isdir(folder):
            return self.send_json({"rc": RC_INVALID_NAME})
        box_files = split_entries(self.many("f"))
        files = {n: str(os.path.getsize(os.path.join(folder, n))) for n in os.listdir(folder)
                 if os.path.isfile(os.path.join(folder, n))}
        self.send_json({
            "rc": RC_OK,
            "n": name,
            "u": self.base_url() + "files/series/" + "/".join(urllib.parse.quote(p) for p in parts) + "/",
            "f": sorted(n for n, size in files.items() if box_files.get(n) != size),
            "d": sorted(n for n in box_files if n not in files),
        })

    def send_file(self, rel):
        kind = rel.split("/", 1)[0]
        full = self.server.store.path(rel) if kind in ("series", "res", "apk") else None
        if not full or not os.path.isfile(full):
            return self.send_json({"error": "not found"}, 404)
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(os.path.getsize(full)))
        self.end_headers()
        with open(full, "rb") as f:
            while True:
                chunk = f.read(65536)
                if not chunk:
                    break
                self.wfile.write(chunk)

    # --- box API ---

    def token(self):
        grant = self.one("grant_type")
        if grant and grant != "client_credentials":
            return self.send_json({"error": "unsupported_grant_type"}, 400)
        token, state = secrets.token_hex(20), secrets.token_hex(8)
        with self.server.store.lock:
            self.server.store.tokens[token] = (state, time.time() + TOKEN_LIFETIME)
        self.send_json({"access_token": token, "token_type": "Bearer",
                        "expires_in": TOKEN_LIFETIME, "state": state})

    def authorized(self):
        kind, _, token = (self.headers.get("authorization") or "").partition(" ")
        with self.server.store.lock:
            state, expiry = self.server.store.tokens.get(token, (None, 0))
        if kind.lower() == "bearer" and expiry > time.time() and self.headers.get("x-csrf-token") == state:
            return True
        self.send_json({"code": 401, "message": "Jeton absent, inconnu ou expiré"}, 401)
        return False

    def box_settings(self, with_ip):
        """The body's fields, or None (answered) when the box is not named."""
        fields = ["id_autoecole", "id_box", "token", "version", "info", "uid", "migration_complete"]
        settings = {k: self.one(k) for k in fields + (["ip_locale"] if with_ip else [])}
        if not settings["id_autoecole"] or not settings["id_box"]:
            self.send_json({"code": 1, "message": "id_autoecole et id_box sont requis"})
            return None
        return settings

    def box_config(self):
        if not self.authorized():
            return
        settings = self.box_settings(False)
        if settings is None:
            return
        store = self.server.store
        key = settings["id_autoecole"] + "/" + settings["id_box"]
        with store.lock:
            box = store.data["boxes"].setdefault(key, {})
            if not settings["token"]:
                settings["token"] = box.get("token") or self.headers["authorization"].split(" ")[1][:19]
            box.update({k: v for k, v in settings.items() if v is not None})
            box["configured"] = True
            store.save()
        self.send_json({"code": 0, "message": box["token"]})

    def box_connect(self):
        if not self.authorized():
            return
        settings = self.box_settings(True)
        if settings is None:
            return
        store = self.server.store
        key = settings["id_autoecole"] + "/" + settings["id_box"]
        with store.lock:
            box = store.data["boxes"].setdefault(key, {})
            box.update({k: v for k, v in settings.items() if v is not None})
            box["connected_at"] = time.strftime("%Y-%m-%dT%H:%M:%S")
            store.save()
            answer = {k: box.get(k) for k in settings}
        answer["has_editab"] = False  # the Virtuel'Tab server is a purchase: not held
        self.send_json({"code": 0, "message": [answer]})

    # --- logs ---

    def post_log(self):
        entry = {"time": time.strftime("%Y-%m-%dT%H:%M:%S"), "uid": self.one("uid"), "m": self.one("m")}
        if entry["m"] is None:
            return self.send_json({"rc": RC_INIT_INVALID_REQUEST}, 400)
        store = self.server.store
        with store.lock, open(store.log_file, "a", encoding="utf-8") as f:
            f.write(json.dumps(entry, ensure_ascii=False) + "\n")
        self.send_json({"rc": RC_OK})

    def list_logs(self):
        store = self.server.store
        with store.lock:
            try:
                with open(store.log_file, encoding="utf-8") as f:
                    entries = [json.loads(line) for line in f if line.strip()]
            except OSError:
                entries = []
        self.send_json(entries)


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the publisher's services.")
    ap.add_argument("content", help="content folder: series/, res/, apk/")
    ap.add_argument("state", help="state folder: box settings, posted log messages")
    ap.add_argument("--cert", required=True, help="self-signed certificate (PEM) for the https hosts")
    ap.add_argument("--key", required=True, help="its private key (PEM)")
    ap.add_argument("--address", default="127.0.0.1")
    ap.add_argument("--http-port", type=int, default=80)
    ap.add_argument("--https-port", type=int, default=443)
    args = ap.parse_args()
    if not ipaddress.ip_address(args.address).is_loopback:
        sys.exit("the stand-in binds to loopback addresses only")

    store = Store(args.content, args.state)
    http = ThreadingHTTPServer((args.address, args.http_port), Handler)
    https = ThreadingHTTPServer((args.address, args.https_port), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(args.cert, args.key)
    https.socket = ctx.wrap_socket(https.socket, server_side=True, do_handshake_on_connect=False)
    for srv in (http, https):
        srv.store = store
        srv.daemon_threads = True
    threading.Thread(target=https.serve_forever, daemon=True).start()
    print("publisher stand-in: http %s:%d, https %s:%d, content %s" % (
        args.address, args.http_port, args.address, args.https_port, store.content), flush=True)
    http.serve_forever()


if __name__ == "__main__":
    main()
