#!/usr/bin/env bash
# Starts the app as the launcher does, in Robolectric (its host here): the stand-ins of stubs/
# set up and started, MediaPlayerApplication created from the manifest, the manifest's launcher
# activity launched with STORAGE_DIR as the box's external storage (where the app looks for
# ENPC/series and ENPC/res), and the screens it opens in turn. The visible texts of each screen
# are printed and the last one is saved in target/screen.png. The stand-ins are stopped at the end.
# STANDIN_ADDR / STATION_ADDR move the stand-ins as for stubs/start.sh; MVN_ARGS replaces the
# default Maven options (-o: offline).
# Usage: tools/start.sh STORAGE_DIR
set -euo pipefail
cd "$(dirname "$0")/.."
[ $# -eq 1 ] && [ -d "$1" ] || { echo "usage: tools/start.sh STORAGE_DIR (an existing folder)" >&2; exit 2; }
storage=$(cd "$1" && pwd)
stubs/setup.sh >/dev/null
trap 'stubs/stop.sh >/dev/null' EXIT
stubs/start.sh
status=0
mvn -q -B ${MVN_ARGS--o} test -Dtest=StartScreen -Dsurefire.failIfNoSpecifiedTests=false \
    -Dstart.storage="$storage" -Dstart.png="$(pwd)/target/screen.png" >target/start.log 2>&1 || status=$?
grep -v -e '^\[Robolectric\] WARN' -e '^SLF4J' -e 'INSTALL_SHORTCUT' target/start.log | sed 's/\x1b\[[0-9;]*m//g' || true
[ $status -eq 0 ] && [ -s target/screen.png ] && echo "saved target/screen.png"
exit $status
