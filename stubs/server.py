#!/usr/bin/env python3
"""Stand-in for PondWave's backend server, for local development and testing.

All state (sightings, clips, squads, device tokens) is kept in memory and is
lost when the process exits. Python 3 standard library only.

Usage: python3 stubs/server.py [--port 8765] [--catalog PATH]
Binds 127.0.0.1. Reads the species catalog (default
<repo>/src/main/assets/species_catalog.json) and stubs/weather.json.
"""
import argparse, base64, binascii, json, math, os, random, secrets, string, sys, threading
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

LATEST_VERSION = "1.2.0"
HERE = os.path.dirname(os.path.abspath(__file__))
DEFAULT_CATALOG = os.path.join(HERE, "..", "src", "main", "assets", "species_catalog.json")
WEATHER_PATH = os.path.join(HERE, "weather.json")

CATALOG = {}   # species id -> species dict
WEATHER = {}   # state -> {"temp_f", "humidity_pct", "rain_24h_in"}
SIGHTINGS = []  # dicts, oldest first; keys "_token", "_squad", "_clip", "unpublished" are internal
SQUADS = {}    # invite code -> {"squad_name", "invite_code", "members": [names]}
TOKENS = {}    # device token -> {"invite_code", "observer_name"}
LOCK = threading.Lock()

REQUIRED_FIELDS = ["species_id", "common_name", "scientific_name", "strength_percent",
                   "state", "notes", "usgs_chorus_index", "lat", "lon", "visibility"]
PUBLIC_FIELDS = ["id", "species_id", "common_name", "scientific_name", "strength_percent",
                 "state", "observer_name", "notes", "usgs_chorus_index", "fuzz_km",
                 "geoprivacy_protected", "lat", "lon"]


class ApiError(Exception):
    def __init__(self, status, detail):
        super().__init__(detail)
        self.status, self.detail = status, detail


def load_catalog(path):
    try:
        with open(path) as f:
            species = json.load(f).get("species", [])
    except FileNotFoundError:
        print(f"warning: species catalog not found at {path}; using empty catalog", file=sys.stderr)
        return {}
    return {str(s["id"]): s for s in species if "id" in s}


def forecast(state):
    w = WEATHER.get(state)
    if w is None:
        raise ApiError(404, f"No forecast for state '{state}'")
    temp, hum, rain = w["temp_f"], w["humidity_pct"], w["rain_24h_in"]
    # Frogs call most on warm, humid, wet nights: 55-85F is ideal, fading to 0 by 40F / 100F.
    if 55 <= temp <= 85:
        temp_score = 1.0
    elif temp < 55:
        temp_score = max(0.0, (temp - 40) / 15)
    else:
        temp_score = max(0.0, (100 - temp) / 15)
    score = 0.5 * temp_score + 0.3 * min(hum, 100) / 100 + 0.2 * min(rain / 0.5, 1.0)
    level = "High" if score >= 0.75 else "Moderate" if score >= 0.5 else "Low"
    feel = "warm" if temp >= 65 else "mild" if temp >= 55 else "cool"
    wet = "rain in the last day" if rain >= 0.1 else "dry skies"
    headline = f"{level} chorus expected: {feel} {temp}°F, {hum}% humidity and {wet}."
    month = datetime.now(timezone.utc).month
    active = sum(1 for s in CATALOG.values() if month in (s.get("state_months") or {}).get(state, []))
    return {"state": state, "chorus_level": level, "headline": headline, "temp_f": temp,
            "humidity_pct": hum, "rain_24h_in": rain, "active_species_count": active}


def fuzz(lat, lon, km):
    if km <= 0:
        return lat, lon
    dist, bearing = random.uniform(0, km), random.uniform(0, 2 * math.pi)
    dlat = dist * math.cos(bearing) / 111.32
    dlon = dist * math.sin(bearing) / (111.32 * max(math.cos(math.radians(lat)), 0.01))
    return round(lat + dlat, 6), round(lon + dlon, 6)


def new_invite_code():
    alphabet = string.ascii_uppercase + string.digits
    while True:
        code = "".join(secrets.choice(alphabet) for _ in range(6))
        if code not in SQUADS:
            return code


def member_response(squad, name):
    token = secrets.token_hex(16)
    TOKENS[token] = {"invite_code": squad["invite_code"], "observer_name": name}
    squad["members"].append(name)
    return {"squad_name": squad["squad_name"], "invite_code": squad["invite_code"], "device_token": token}


class Handler(BaseHTTPRequestHandler):
    server_version = "PondWaveStub/1.0"

    def log_message(self, fmt, *args):
        print(f"{self.command} {self.path} -> {args[1] if len(args) > 1 else ''}", file=sys.stderr)

    def send_json(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def read_json(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except (ValueError, UnicodeDecodeError):
            raise ApiError(400, "Body must be JSON")
        if not isinstance(body, dict):
            raise ApiError(400, "Body must be a JSON object")
        return body

    def base_url(self):
        return "http://" + (self.headers.get("Host") or f"127.0.0.1:{self.server.server_port}")

    def public_sighting(self, s):
        out = {k: s[k] for k in PUBLIC_FIELDS}
        out["clip_url"] = f"{self.base_url()}/api/clips/{s['id']}.wav" if s["_clip"] else None
        return out

    def token_member(self, required):
        member = TOKENS.get(self.headers.get("X-Device-Token", "").strip())
        if member is None and required:
            raise ApiError(401, "Missing or unknown device token")
        return member

    def dispatch(self, method):
        url = urlsplit(self.path)
        path = url.path.rstrip("/") or "/"
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        with LOCK:
            if method == "GET" and path == "/api/forecast":
                return self.send_json(200, forecast(query.get("state", "").upper()))
            if method == "GET" and path == "/api/sightings":
                return self.list_public(query.get("state", "").upper())
            if method == "POST" and path == "/api/sightings":
                return self.create_sighting(self.read_json())
            if method == "DELETE" and path.startswith("/api/sightings/"):
                return self.unpublish(path[len("/api/sightings/"):])
            if method == "GET" and path.startswith("/api/clips/") and path.endswith(".wav"):
                return self.send_clip(path[len("/api/clips/"):-len(".wav")])
            if method == "POST" and path == "/api/squads":
                return self.create_squad(self.read_json())
            if method == "POST" and path == "/api/squads/join":
                return self.join_squad(self.read_json())
            if method == "GET" and path == "/api/squads/feed":
                return self.squad_feed()
            if method == "GET" and path == "/api/version":
                return self.send_json(200, {"latest_version": LATEST_VERSION, "url": self.base_url() + "/download"})
        raise ApiError(404, "Not found")

    def list_public(self, state):
        found = [s for s in reversed(SIGHTINGS) if s["visibility"] == "public" and not s["unpublished"]
                 and (not state or s["state"] == state)]
        self.send_json(200, {"sightings": [self.public_sighting(s) for s in found]})

    def create_sighting(self, body):
        missing = [f for f in REQUIRED_FIELDS if f not in body]
        if missing:
            raise ApiError(400, "Missing field(s): " + ", ".join(missing))
        visibility = body["visibility"]
        if visibility not in ("public", "squad"):
            raise ApiError(400, "visibility must be 'public' or 'squad'")
        member = self.token_member(required=False)
        if visibility == "squad" and member is None:
            raise ApiError(403, "Join a Swamp Squad first")
        try:
            lat, lon = float(body["lat"]), float(body["lon"])
        except (TypeError, ValueError):
            raise ApiError(400, "lat and lon must be numbers")
        clip = None
        if body.get("clip_base64"):
            try:
                clip = base64.b64decode(body["clip_base64"], validate=True)
            except (binascii.Error, ValueError, TypeError):
                raise ApiError(400, "clip_base64 is not valid base64")
        species = CATALOG.get(str(body["species_id"]), {})
        km = float(species.get("geoprivacy_km") or 0)
        lat, lon = fuzz(lat, lon, km)
        sighting = {k: body[k] for k in REQUIRED_FIELDS if k not in ("lat", "lon")}
        sighting.update({
            "id": secrets.token_hex(6), "state": str(body["state"]).upper(),
            "observer_name": member["observer_name"] if member else "Anonymous",
            "fuzz_km": km, "geoprivacy_protected": km > 0, "lat": lat, "lon": lon,
            "unpublished": False, "_clip": clip, "_squad": member["invite_code"] if member else None})
        SIGHTINGS.append(sighting)
        self.send_json(201, {"id": sighting["id"], "visibility": visibility})

    def find_sighting(self, sid):
        for s in SIGHTINGS:
            if s["id"] == sid and not s["unpublished"]:
                return s
        return None

    def unpublish(self, sid):
        s = self.find_sighting(sid)
        if s is None:
            raise ApiError(404, "Sighting not found")
        s["unpublished"] = True
        self.send_json(200, {"id": sid, "unpublished": True})

    def send_clip(self, sid):
        s = self.find_sighting(sid)
        if s is None or not s["_clip"]:
            raise ApiError(404, "Clip not found")
        self.send_response(200)
        self.send_header("Content-Type", "audio/wav")
        self.send_header("Content-Length", str(len(s["_clip"])))
        self.end_headers()
        self.wfile.write(s["_clip"])

    def create_squad(self, body):
        name, observer = str(body.get("squad_name") or "").strip(), str(body.get("observer_name") or "").strip()
        if not name or not observer:
            raise ApiError(400, "squad_name and observer_name are required")
        squad = {"squad_name": name, "invite_code": new_invite_code(), "members": []}
        SQUADS[squad["invite_code"]] = squad
        self.send_json(201, member_response(squad, observer))

    def join_squad(self, body):
        code, observer = str(body.get("invite_code") or "").strip().upper(), str(body.get("observer_name") or "").strip()
        if not code or not observer:
            raise ApiError(400, "invite_code and observer_name are required")
        squad = SQUADS.get(code)
        if squad is None:
            raise ApiError(404, "No squad with that invite code")
        self.send_json(200, member_response(squad, observer))

    def squad_feed(self):
        squad = SQUADS[self.token_member(required=True)["invite_code"]]
        found = [s for s in reversed(SIGHTINGS) if s["_squad"] == squad["invite_code"] and not s["unpublished"]]
        self.send_json(200, {"squad_name": squad["squad_name"], "invite_code": squad["invite_code"],
                             "members": list(squad["members"]),
                             "sightings": [self.public_sighting(s) for s in found]})

    def handle_method(self, method):
        try:
            self.dispatch(method)
        except ApiError as e:
            self.send_json(e.status, {"detail": e.detail})
        except Exception as e:  # keep the stub alive on bugs, but say what happened
            self.send_json(500, {"detail": f"Internal error: {e}"})

    def do_GET(self): self.handle_method("GET")
    def do_POST(self): self.handle_method("POST")
    def do_DELETE(self): self.handle_method("DELETE")
    def do_PUT(self): self.send_json(405, {"detail": "Method not allowed"})
    do_PATCH = do_PUT


def main():
    global CATALOG, WEATHER
    parser = argparse.ArgumentParser(description="In-memory stand-in for PondWave's server")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--catalog", default=DEFAULT_CATALOG)
    args = parser.parse_args()
    CATALOG = load_catalog(args.catalog)
    with open(WEATHER_PATH) as f:
        WEATHER = {k.upper(): v for k, v in json.load(f).items()}
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"PondWave stub server on http://127.0.0.1:{args.port} ({len(CATALOG)} species)", file=sys.stderr)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        server.server_close()


if __name__ == "__main__":
    main()
