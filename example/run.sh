#!/usr/bin/env bash
# Starts the stub server (stubs/stub_server.py) on port 8765 with the example's projects, runs the
# example app on a Robolectric host, and prints what the app and the server received.
# Usage: example/run.sh [projectId] [seconds]
#   SERVER_AFTER_INIT=1 example/run.sh ...  starts the server only once the app has heard the
#                                           outcome of initialising (so the server is down till then)
#   FRESH=1 example/run.sh ...              starts from empty app storage
#   PORT=N example/run.sh ...               the stub server's port (8765)
#   META=k=v,k2=v2 example/run.sh ...       the app sets these as custom event metadata
#   RESET=1 example/run.sh ...              the app resets the SDK once initialised
#   CRASH=1 example/run.sh ...              the app throws in the SDK's initialization callback
#   NO_CONFIG_URL=1 example/run.sh ...      the app's manifest lacks the Global Config Url
set -euo pipefail
cd "$(dirname "$0")/.."
project="${1:-4b6f0c2e-8d1a-4f5e-9c3b-2a7d9e1f0a11}"
seconds="${2:-10}"
port="${PORT:-8765}"
[ -n "${FRESH:-}" ] && rm -rf example/target/device-storage
server_log=$(mktemp); app_log=$(mktemp)
options=(-Dexample.metaData="${META:-}" -Dexample.reset="${RESET:-}" -Dexample.crash="${CRASH:-}")
[ -n "${NO_CONFIG_URL:-}" ] && options+=(-Dexample.configUrlName="Unused")
start_server() { python3 stubs/stub_server.py --port "$port" --projects example/projects >"$server_log" 2>&1 & }
trap "pkill -f \"stub_server.py --port $port\" 2>/dev/null || true" EXIT
[ -z "${SERVER_AFTER_INIT:-}" ] && { start_server; sleep 1; }
mvn -q -Prun -DskipTests -Dexample.port="$port" -Dexample.projectId="$project" -Dexample.seconds="$seconds" "${options[@]}" package -pl example -am >"$app_log" 2>&1 &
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
