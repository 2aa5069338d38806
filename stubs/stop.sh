#!/usr/bin/env bash
# Stops the stand-in servers started by stubs/start.sh (by the pids it recorded).
# Usage: stubs/stop.sh [OUT]
cd "$(dirname "$0")/.."
OUT="${1:-target/stubs}"
for name in publisher station; do
    if [ -s "$OUT/$name.pid" ]; then
        kill "$(cat "$OUT/$name.pid")" 2>/dev/null && echo "$name stand-in stopped"
        rm -f "$OUT/$name.pid"
    fi
done
exit 0
