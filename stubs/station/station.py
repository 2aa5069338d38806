#!/usr/bin/env python3
"""Stand-in for the classroom control station, which can't be had here (a test double).

  serve    receives the box's status lines (ClientPosteCommande: one line
           "<device id><L|V|P|A><detail>", then it waits for one reply line) and answers "OK";
           keeps them in STATE/status-lines.txt; serves CONTENT over HTTP, as the station does
           for the box's remote mode (http://<IPAddress>/<PUB>/<CAT>/<GROUP>/<SERIE>/
           videoCatalog.dta, catalog-*.txt and the media).
           Binds 127.0.0.2 by default (the publisher stand-in holds 127.0.0.1:80): HTTP on 80,
           status lines on 4446 (the box's own ports are 4444 and 4445).
  play     POST /play to the box's PlayerControlServer (port 4444), form fields p c g e pl sq in sh;
           prints the box's status code.
  ip       sends "IP<port, 5 digits><address>" to the box's ServerReceptionClient (port 4445): the
           box stores the station's address and status port.
  message  sends "Affiche<text>" to port 4445: the box shows the text.
Only loopback addresses are used.
"""
import argparse
import functools
import ipaddress
import os
import socket
import socketserver
import sys
import threading
import time
import urllib.parse
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer


def loopback(host):
    """The host if every address it names is a loopback one; exits otherwise."""
    try:
        addrs = {ai[4][0] for ai in socket.getaddrinfo(host, None)}
    except socket.gaierror as e:
        sys.exit("%s: %s" % (host, e))
    if not addrs or not all(ipaddress.ip_address(a.split("%")[0]).is_loopback for a in addrs):
        sys.exit("%s is not a loopback address: the stand-in talks to loopback only" % host)
    return host


class StatusLines(socketserver.StreamRequestHandler):
    timeout = 30

    def handle(self):
        for raw in self.rfile:
            line = raw.decode("utf-8", "replace").strip()
            stamp = time.strftime("%Y-%m-%dT%H:%M:%S")
            print("status line from %s: %s" % (self.client_address[0], line), flush=True)
            if self.server.state_file:
                with self.server.lock, open(self.server.state_file, "a", encoding="utf-8") as f:
                    f.write("%s\t%s\n" % (stamp, line))
            self.wfile.write(b"OK\r\n" if line else b"KO\r\n")
            self.wfile.flush()


def serve(args):
    loopback(args.address)
    os.makedirs(args.content, exist_ok=True)
    status = socketserver.ThreadingTCPServer((args.address, args.status_port), StatusLines,
                                             bind_and_activate=False)
    status.allow_reuse_address = True
    status.daemon_threads = True
    status.server_bind()
    status.server_activate()
    status.lock = threading.Lock()
    status.state_file = None
    if args.state_dir:
        os.makedirs(args.state_dir, exist_ok=True)
        status.state_file = os.path.join(args.state_dir, "status-lines.txt")
    http = ThreadingHTTPServer((args.address, args.http_port),
                               functools.partial(SimpleHTTPRequestHandler, directory=args.content))
    http.daemon_threads = True
    threading.Thread(target=status.serve_forever, daemon=True).start()
    print("station stand-in: status lines %s:%d, http %s:%d serving %s" % (
        args.address, args.status_port, args.address, args.http_port,
        os.path.abspath(args.content)), flush=True)
    http.serve_forever()


def send_line(host, port, line):
    with socket.create_connection((loopback(host), port), timeout=10) as s:
        s.sendall(line.encode("iso-8859-1", "replace") + b"\n")


def play(args):
    fields = [(k, v) for k, v in [("p", args.p), ("c", args.c), ("g", args.g), ("e", args.e),
                                  ("pl", args.pl), ("sq", args.sq), ("in", args.in_),
                                  ("sh", args.sh)] if v is not None]
    body = urllib.parse.urlencode(fields).encode()
    request = ("POST /play HTTP/1.1\r\nHost: %s:%d\r\n"
               "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: %d\r\n\r\n"
               % (args.box, args.port, len(body))).encode() + body
    with socket.create_connection((loopback(args.box), args.port), timeout=30) as s:
        s.sendall(request)
        answer = b""
        while b"\r\n" not in answer:
            chunk = s.recv(1024)
            if not chunk:
                break
            answer += chunk
    parts = answer.split(b"\r\n", 1)[0].split()
    if len(parts) < 2:
        sys.exit("no status line from the box")
    print(parts[1].decode())
    return 0 if parts[1] == b"200" else 1


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the classroom control station.")
    sub = ap.add_subparsers(dest="cmd", required=True)

    s = sub.add_parser("serve", help="receive status lines and serve the content folder")
    s.add_argument("content", help="folder served over HTTP: <PUB>/<CAT>/<GROUP>/<SERIE>/...")
    s.add_argument("--state-dir", help="folder for status-lines.txt (default: print only)")
    s.add_argument("--address", default="127.0.0.2")
    s.add_argument("--http-port", type=int, default=80)
    s.add_argument("--status-port", type=int, default=4446)

    p = sub.add_parser("play", help="POST /play to the box (port 4444)")
    p.add_argument("--box", default="127.0.0.1")
    p.add_argument("--port", type=int, default=4444)
    p.add_argument("-p", help="publisher (the box defaults to ENPC)")
    p.add_argument("-c", help="category (the box defaults to ETG)")
    p.add_argument("-g", required=True, help="group")
    p.add_argument("-e", help="element (series)")
    p.add_argument("--pl", help="play mode")
    p.add_argument("--sq", help="sequence mode")
    p.add_argument("--in", dest="in_", help="instruction mode")
    p.add_argument("--sh", help="show mode")

    i = sub.add_parser("ip", help="tell the box the station's address and status port (4445)")
    i.add_argument("--box", default="127.0.0.1")
    i.add_argument("--port", type=int, default=4445)
    i.add_argument("--address", default="127.0.0.2", help="station address the box stores")
    i.add_argument("--status-port", type=int, default=4446)

    m = sub.add_parser("message", help="show a message on the box (4445)")
    m.add_argument("text")
    m.add_argument("--box", default="127.0.0.1")
    m.add_argument("--port", type=int, default=4445)

    args = ap.parse_args()
    if args.cmd == "serve":
        serve(args)
    elif args.cmd == "play":
        return play(args)
    elif args.cmd == "ip":
        if not 0 < args.status_port <= 99999:
            sys.exit("the status port is sent on 5 digits")
        send_line(args.box, args.port, "IP%05d%s" % (args.status_port, loopback(args.address)))
    elif args.cmd == "message":
        if "\n" in args.text or "\r" in args.text:
            sys.exit("the message is one line")
        send_line(args.box, args.port, "Affiche" + args.text)
    return 0


if __name__ == "__main__":
    sys.exit(main())
