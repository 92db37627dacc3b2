#!/usr/bin/env python3
"""Stand-in for the app's REST backend (http://203.0.113.10/api/v1/), which can't be had here.

Serves the calls of the app's Api interfaces from in-memory state loaded from a JSON data file,
with real effects. It listens on 127.0.0.1; the app reaches it as its HTTP proxy
(http.proxyHost=127.0.0.1, http.proxyPort=PORT), so request lines come in absolute form.

    python3 stubs/backend.py --port 18089 --data stubs/backend-data.json
"""
import argparse
import json
import re
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PREFIX = "/api/v1"


class Backend:
    def __init__(self, data):
        self.drivers = {d["id"]: d for d in data["drivers"]}
        self.services = {s["id"]: s for s in data["services"]}
        self.promotions = {p["code"]: p for p in data["promotions"]}
        self.chats = {int(k): v for k, v in data["chats"].items()}
        self.tokens = data.get("tokens", [])
        self.payments = []
        self.lock = threading.Lock()

    def public_driver(self, driver):
        return {k: v for k, v in driver.items() if k != "password"}

    def handle(self, method, path, form, body):
        """Returns (status, answer) for one call."""
        parts = [p for p in path.split("/") if p]
        route = (method, "/".join(p if not p.isdigit() else "#" for p in parts))
        ids = [int(p) for p in parts if p.isdigit()]
        with self.lock:
            if route == ("POST", "login"):
                for d in self.drivers.values():
                    if d["email"] == form.get("email") and d["password"] == form.get("password"):
                        return 200, self.public_driver(d)
                return 401, {"error": "wrong email or password"}
            if route == ("GET", "services"):
                return 200, [s for s in self.services.values() if s["status"] == 1]
            if route[1] in ("services/#", "services/#/take"):
                service = self.services.get(ids[0])
                if service is None:
                    return 404, {"error": "no such service"}
                if method == "GET":
                    return 200, service
                if method == "PUT":
                    service["status"] = body.get("status", service["status"])
                    service["driver_id"] = body.get("driver_id", service["driver_id"])
                    return 200, service
                if method == "POST":
                    if service["status"] != 1:
                        return 409, {"error": "service not open"}
                    service["status"] = 2
                    service["driver_id"] = int(form["driver_id"])
                    return 200, service
            if route[1].startswith("drivers/#"):
                driver = self.drivers.get(ids[0])
                if driver is None:
                    return 404, {"error": "no such driver"}
                if route == ("GET", "drivers/#/services"):
                    return 200, [s for s in self.services.values() if s["driver_id"] == driver["id"] and s["status"] != 1]
                if route == ("GET", "drivers/#/tokens"):
                    return 200, [t for t in self.tokens if t["driver_id"] == driver["id"]]
                if route == ("POST", "drivers/#/active"):
                    driver["active"] = int(form["active"])
                    return 200, self.public_driver(driver)
                if route == ("POST", "drivers/#/position"):
                    driver["latlon"] = form["latlon"]
                    driver["status"] = int(form["status"])
                    return 200, self.public_driver(driver)
            if route == ("POST", "tokens"):
                token = {"value": form["value"], "driver_id": int(form["driver_id"])}
                self.tokens.append(token)
                return 201, token
            if route == ("POST", "promotions/redeem"):
                promotion = self.promotions.get(form.get("code", "").upper())
                if promotion is None:
                    return 404, {"error": "no such promotion"}
                return 200, promotion
            if route == ("POST", "payments"):
                if int(form["service_id"]) not in self.services:
                    return 404, {"error": "no such service"}
                payment = {"id": len(self.payments) + 1, "service_id": int(form["service_id"]),
                           "driver_id": int(form["driver_id"]), "amount": form["amount"],
                           "status": int(form["status"])}
                self.payments.append(payment)
                return 201, payment
            if route[1] == "chats/#/messages":
                messages = self.chats.setdefault(ids[0], [])
                if method == "POST":
                    next_id = 1 + max([m["id"] for ms in self.chats.values() for m in ms] or [0])
                    messages.append({"id": next_id, "message": form["message"], "user_type": int(form["user_type"])})
                return 200, messages
        return 404, {"error": "no such call"}


def make_handler(backend):
    class Handler(BaseHTTPRequestHandler):
        def serve(self):
            path = re.sub("/+", "/", urlsplit(self.path).path)
            length = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(length).decode("utf-8") if length else ""
            form, body = {}, {}
            if "json" in (self.headers.get("Content-Type") or ""):
                body = json.loads(raw or "{}")
            else:
                form = {k: v[0] for k, v in parse_qs(raw, keep_blank_values=True).items()}
            if path.startswith(PREFIX + "/"):
                status, answer = backend.handle(self.command, path[len(PREFIX):], form, body)
            else:
                status, answer = 404, {"error": "no such call"}
            data = json.dumps(answer).encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        do_GET = do_POST = do_PUT = serve

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=18089)
    parser.add_argument("--data", default="stubs/backend-data.json")
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        backend = Backend(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(backend))
    print("backend listening on 127.0.0.1:%d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
