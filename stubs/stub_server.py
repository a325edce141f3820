#!/usr/bin/env python3
"""Stand-in for the SDK's backend, for local runs and tests only (not the real service).

Serves projects from a folder, one sub-folder per project id:
  <projects>/<projectId>/remoteconfig.json   the project's remote config (optional, {} if absent)
  <projects>/<projectId>/rules.json          the project's rule set (optional)
  <projects>/<projectId>/destinations.json   the project's Tempo destination ids, a list (optional)

Endpoints (all URLs it hands out point back at itself):
  GET  /config/<projectId>.json        global config of a known project; 404 for an unknown one
  GET  /sdk/remoteconfig?projectid=ID  the project's remote config
  POST /                               a notification: recorded, one line printed, answered 200
  POST /tempo/                         a Tempo notification: recorded, one line printed, answered 200,
                                       or 422 (invalid destination) for a destination the project
                                       does not list
  POST /point/rules?projectid=ID       the project's rule set (empty without rules.json), one line printed
  POST /point/datalog                  a crash report: recorded, one line printed, answered 200

Usage: stub_server.py --port PORT --projects DIR [--fail-notifications]
Prints "listening on PORT" once it is ready (PORT 0 picks a free port).
"""
import argparse
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs


class Handler(BaseHTTPRequestHandler):
    server_version = "StubServer/1"

    def log_message(self, fmt, *args):
        pass

    def base(self):
        return "http://127.0.0.1:%d" % self.server.server_address[1]

    def project_dir(self, project_id):
        path = os.path.join(self.server.projects, os.path.basename(project_id or ""))
        return path if project_id and os.path.isdir(path) else None

    def send_json(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def read_project_file(self, project_id, name, default):
        directory = self.project_dir(project_id)
        if directory is None:
            return None
        path = os.path.join(directory, name)
        if not os.path.exists(path):
            return default
        with open(path) as f:
            return json.load(f)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path.startswith("/config/") and url.path.endswith(".json"):
            project_id = url.path[len("/config/"):-len(".json")]
            if self.project_dir(project_id) is None:
                self.send_json(404, {"error": "unknown project"})
                return
            self.send_json(200, {"pointApiUrl": self.base() + "/point/",
                                 "notificationUrl": self.base() + "/",
                                 "sdkConfigUrl": self.base() + "/sdk/"})
        elif url.path == "/sdk/remoteconfig":
            project_id = parse_qs(url.query).get("projectid", [None])[0]
            config = self.read_project_file(project_id, "remoteconfig.json", {})
            if config is None:
                self.send_json(404, {"error": "unknown project"})
            else:
                self.send_json(200, config)
        else:
            self.send_json(404, {"error": "not found"})

    def read_body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(length) or b"{}")

    def do_POST(self):
        url = urlparse(self.path)
        body = self.read_body()
        if url.path == "/point/rules":
            project_id = parse_qs(url.query).get("projectid", [None])[0]
            rule_set = self.read_project_file(project_id, "rules.json", {"rules": []})
            if rule_set is None:
                self.send_json(404, {"error": "unknown project"})
                return
            with self.server.lock:
                print("RULES project=%s rules=%d" % (project_id, len(rule_set.get("rules", []))), flush=True)
            self.send_json(200, {"rulesSet": rule_set, "version": body.get("version")})
        elif url.path == "/":
            if self.server.fail_notifications:
                self.send_json(500, {"error": "notifications are failing"})
                return
            self.record(body)
            self.send_json(200, {})
        elif url.path == "/tempo/":
            self.record_tempo(body)
        elif url.path == "/point/datalog":
            self.record_crash(body)
            self.send_json(200, {})
        else:
            self.send_json(404, {"error": "not found"})

    def record(self, body):
        events = ",".join(e.get("eventType", "?") for e in body.get("triggerEvents", []))
        zone = (body.get("zoneInfo") or {}).get("name", "-")
        line = "NOTIFICATION type=%s events=%s zone=%s" % (body.get("notificationType"), events, zone)
        if body.get("triggerChainId"):
            line += " chain=%s" % body["triggerChainId"]
        meta = (body.get("appInfo") or {}).get("customEventMetaData")
        if meta:
            line += " meta=" + json.dumps(meta, sort_keys=True, separators=(",", ":"))
        with self.server.lock:
            print(line, flush=True)

    def record_crash(self, body):
        entry = body.get("remoteDeviceDataLogEntry") or {}
        trace = (entry.get("exceptionTraceLog") or "").strip().splitlines()
        line = "CRASH install=%s trace=%s" % (entry.get("installationRef"), trace[0] if trace else "-")
        with self.server.lock:
            print(line, flush=True)

    def record_tempo(self, body):
        events = body.get("triggerEvents", [])
        destination = next((e.get("destinationId") for e in events), None)
        known = self.read_project_file(body.get("projectId"), "destinations.json", []) or []
        status = 200 if destination in known else 422
        line = "TEMPO type=%s events=%s destination=%s reason=%s status=%d" % (
            body.get("notificationType"), ",".join(e.get("eventType", "?") for e in events), destination,
            ",".join(e["stopReason"] for e in events if "stopReason" in e) or "-", status)
        with self.server.lock:
            print(line, flush=True)
        self.send_json(status, {} if status == 200 else {"error": "invalid destination"})


def main():
    parser = argparse.ArgumentParser(description="Local stand-in for the SDK's backend")
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--projects", required=True)
    parser.add_argument("--fail-notifications", action="store_true")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.projects = args.projects
    server.fail_notifications = args.fail_notifications
    server.lock = threading.Lock()
    print("listening on %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
