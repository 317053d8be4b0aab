#!/usr/bin/env python3
"""Local stand-in for the geo-IP services DorroLio's origin resolvers call, on 127.0.0.1 only:
 - a BigDataCloud-style web API:  GET /data/ip-geolocation?ip=<ip>&localityLanguage=en&key=<key>
 - an IPRegistry-style web API:   GET /<ip>?key=<key>
 - a whois server (RFC 3912):     "<ip>\\r\\n" in, text lines out, then close.
Answers come from ranges.txt beside this file. A key of "bad" or an address outside every range
gives HTTP 404 with an error body; whois then answers "% No entries found".
Usage: python3 geoip_stub.py [http_port] [whois_port]   (0 = any free port; prints the ports bound)
"""
import ipaddress, json, os, socketserver, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

RANGES = []
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "ranges.txt"), encoding="utf-8") as f:
    for line in f:
        line = line.strip()
        if line and not line.startswith("#"):
            p = line.split("|")
            RANGES.append((int(ipaddress.ip_address(p[0])), int(ipaddress.ip_address(p[1])), p[2:]))

def find(ip):
    try:
        a = int(ipaddress.ip_address(ip))
    except ValueError:
        return None
    for lo, hi, rec in RANGES:
        if lo <= a <= hi:
            return dict(zip(["cc", "country", "org", "asn", "carrier", "domain", "city", "region"], rec))
    return None

def bigdatacloud(ip, r):
    return {"ip": ip, "country": {"isoAlpha2": r["cc"], "name": r["country"]},
            "location": {"city": r["city"], "principalSubdivision": r["region"]},
            "network": {"organisation": r["org"], "carriers": [{"asn": r["asn"], "name": r["carrier"]}]}}

def ipregistry(ip, r):
    return {"ip": ip, "company": {"domain": r["domain"], "name": r["org"], "type": "isp"},
            "location": {"city": r["city"], "country": {"code": r["cc"], "name": r["country"]},
                         "region": {"code": r["cc"] + "-X", "name": r["region"]}}}

class Web(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    def do_GET(self):
        u = urlsplit(self.path)
        q = parse_qs(u.query)
        key = q.get("key", [""])[0]
        if u.path == "/data/ip-geolocation":
            ip, shape = q.get("ip", [""])[0], bigdatacloud
        else:
            ip, shape = u.path.strip("/"), ipregistry
        r = find(ip) if key and key != "bad" else None
        # an empty field of a range is sent as null, as the services do for what they don't know
        body = json.dumps(shape(ip, {k: v or None for k, v in r.items()}) if r else {"error": "unknown address or key", "ip": ip}).encode()
        self.send_response(200 if r else 404)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)
    def log_message(self, *a):
        pass

class Whois(socketserver.StreamRequestHandler):
    def handle(self):
        ip = self.rfile.readline().decode("utf-8", "replace").strip()
        r = find(ip)
        if r:
            txt = "% stub whois\r\ninetnum: {0}\r\nnetname: {1}\r\ndescr: {2}\r\ncountry: {3}\r\n".format(
                ip, r["carrier"], r["org"], r["cc"])
        else:
            txt = "% No entries found for " + ip + "\r\n"
        self.wfile.write(txt.encode())

class TWhois(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True

if __name__ == "__main__":
    hp = int(sys.argv[1]) if len(sys.argv) > 1 else 0
    wp = int(sys.argv[2]) if len(sys.argv) > 2 else 0
    web = ThreadingHTTPServer(("127.0.0.1", hp), Web)
    who = TWhois(("127.0.0.1", wp), Whois)
    threading.Thread(target=who.serve_forever, daemon=True).start()
    print("HTTP %d WHOIS %d" % (web.server_address[1], who.server_address[1]), flush=True)
    web.serve_forever()
