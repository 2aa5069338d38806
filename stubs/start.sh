#!/usr/bin/env bash
# Starts the stand-in servers in the background (run stubs/setup.sh first) and waits until they
# answer: the publisher stand-in (127.0.0.1:80 and :443) and the control-station stand-in
# (127.0.0.2:80 HTTP, 127.0.0.2:4446 status lines). Folders, under OUT (default target/stubs):
#   publisher-content/{series,res,apk}  publisher-state/   station-content/  station-state/
# Logs and pids: OUT/*.log, OUT/*.pid. Stop them with stubs/stop.sh [OUT].
# The addresses can be moved to other loopback ones with $STANDIN_ADDR and $STATION_ADDR (the
# same STANDIN_ADDR as given to stubs/setup.sh).
# Usage: stubs/start.sh [OUT]
set -euo pipefail
cd "$(dirname "$0")/.."
OUT="${1:-target/stubs}"
PY="${PYTHON:-python3}"
ADDR="${STANDIN_ADDR:-127.0.0.1}"
STATION="${STATION_ADDR:-127.0.0.2}"
mkdir -p "$OUT"/publisher-content/{series,res,apk} "$OUT"/publisher-state \
         "$OUT"/station-content "$OUT"/station-state

answers() {  # host port: is something listening there?
    "$PY" -c 'import socket,sys; socket.create_connection((sys.argv[1], int(sys.argv[2])), 1).close()' \
        "$1" "$2" 2>/dev/null
}

start() {  # name check-host check-port command...
    local name=$1 host=$2 port=$3; shift 3
    if [ -s "$OUT/$name.pid" ] && kill -0 "$(cat "$OUT/$name.pid")" 2>/dev/null && answers "$host" "$port"; then
        echo "$name stand-in already running (pid $(cat "$OUT/$name.pid"))"; return
    fi
    nohup "$@" >"$OUT/$name.log" 2>&1 &
    echo $! >"$OUT/$name.pid"
}

start publisher "$ADDR" 443 "$PY" stubs/publisher/server.py "$OUT/publisher-content" "$OUT/publisher-state" \
    --cert "$OUT/cert.pem" --key "$OUT/key.pem" --address "$ADDR"
start station "$STATION" 4446 "$PY" stubs/station/station.py serve "$OUT/station-content" --state-dir "$OUT/station-state" --address "$STATION"

for check in "$ADDR 80" "$ADDR 443" "$STATION 80" "$STATION 4446"; do
    for _ in $(seq 50); do answers $check && continue 2; sleep 0.2; done
    echo "start.sh: no answer on $check; see $OUT/*.log" >&2; exit 1
done
echo "stand-ins answer: publisher $ADDR:80/443, station $STATION:80 and :4446"
