#!/usr/bin/env bash
# Starts the stub server (stubs/stub_server.py) on port 8765 with the example's projects, runs the
# example app on a Robolectric host, and prints what the app and the server received.
# Usage: example/run.sh [projectId] [seconds]
#   SERVER_AFTER_INIT=1 example/run.sh ...  starts the server only once the app has heard the
#                                           outcome of initialising (so the server is down till then)
#   FRESH=1 example/run.sh ...              starts from empty app storage
#   PORT=N example/run.sh ...               the stub server's port (8765)
#   TEMPO_DESTINATION=ID example/run.sh ... the app starts Tempo towards ID ("none": without one) after
#                                           initialising and stops it after TEMPO_STOP_AFTER seconds
#                                           (20); the host feeds TEMPO_TRACK (example/tracks/tempo.csv)
#                                           as GPS fixes; TEMPO_NOTIFICATION=0 starts without a
#                                           notification, TEMPO_STARTS=2 starts twice
#   STOP_AFTER=N example/run.sh ...         stops geo-triggering N seconds (device time) after the
#                                           start (195, during the walk back; 0 never stops)
#   DISABLE_ZONE=id / ENABLE_ZONE=id ...    disables / enables a zone before starting (kept in the
#                                           app's storage, as on a device)
#   META=k=v,k2=v2 example/run.sh ...       the app sets these as custom event metadata
#   RESET=1 example/run.sh ...              the app resets the SDK once initialised
#   CRASH=1 example/run.sh ...              the app throws in the SDK's initialization callback
#   NO_CONFIG_URL=1 example/run.sh ...      the app's manifest lacks the Global Config Url
set -euo pipefail
cd "$(dirname "$0")/.."
project="${1:-4b6f0c2e-8d1a-4f5e-9c3b-2a7d9e1f0a11}"
seconds="${2:-40}"
port="${PORT:-8765}"
[ -n "${FRESH:-}" ] && rm -rf example/target/device-storage
tempo=()
if [ -n "${TEMPO_DESTINATION:-}" ]; then
  tempo=(-Dexample.tempoDestination="$TEMPO_DESTINATION" -Dexample.tempoTrack="$(realpath "${TEMPO_TRACK:-example/tracks/tempo.csv}")"
         -Dexample.tempoNotification="${TEMPO_NOTIFICATION:-1}" -Dexample.tempoStarts="${TEMPO_STARTS:-1}"
         -Dexample.tempoStopAfter="${TEMPO_STOP_AFTER:-20}")
fi
server_log=$(mktemp); app_log=$(mktemp)
options=(-Dexample.metaData="${META:-}" -Dexample.reset="${RESET:-}" -Dexample.crash="${CRASH:-}")
[ -n "${NO_CONFIG_URL:-}" ] && options+=(-Dexample.configUrlName="Unused")
server=""
start_server() { python3 stubs/stub_server.py --port "$port" --projects example/projects >"$server_log" 2>&1 & server=$!; }
trap '[ -z "$server" ] || kill "$server" 2>/dev/null || true' EXIT
[ -z "${SERVER_AFTER_INIT:-}" ] && { start_server; sleep 1; }
mvn -q -Prun -DskipTests -Dexample.port="$port" -Dexample.projectId="$project" -Dexample.seconds="$seconds" -Dexample.stopAfter="${STOP_AFTER:-195}" -Dexample.disableZone="${DISABLE_ZONE:-}" -Dexample.enableZone="${ENABLE_ZONE:-}" "${tempo[@]}" "${options[@]}" package -pl example -am >"$app_log" 2>&1 &
app=$!
if [ -n "${SERVER_AFTER_INIT:-}" ]; then
  until grep -q "^APP initialization" "$app_log" || ! kill -0 $app 2>/dev/null; do sleep 0.2; done
  start_server
fi
wait $app || { cat "$app_log"; exit 1; }
echo "--- app"
grep "^APP" "$app_log" || true
echo "--- server"
cat "$server_log"
logs=example/target/external-files/bluelogs
if [ -d "$logs" ]; then echo "--- log files"; for f in "$logs"/*; do echo "$(basename "$f"): $(wc -l <"$f") lines"; done; fi
