#!/bin/bash
# Starts the phone app (bash start.sh phone) or the TV app (bash start.sh tv) under Robolectric, the
# feed server stand-in (stubs/feedserver) answering on a free port of 127.0.0.1; prints the texts of
# the first screen and writes target/launch-phone.png or target/launch-tv.png. Further arguments go
# to Maven (e.g. -o).
set -e
cd "$(dirname "$0")"
mode=${1:-phone}
case $mode in phone|tv) ;; *) echo "usage: bash start.sh phone|tv [maven options]" >&2; exit 2 ;; esac
shift || true
port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
mkdir -p target
python3 stubs/feedserver/server.py "$port" 2> target/feedserver.log &
server=$!
trap 'kill $server 2> /dev/null' EXIT
for i in $(seq 50); do
    python3 -c "import urllib.request; urllib.request.urlopen('http://127.0.0.1:$port/minvers.php')" 2> /dev/null && break
    sleep 0.2
done
mvn -q -B test -Dtest=Launch -Dlaunch="$mode" -Dgamesfeed.server="http://127.0.0.1:$port/" \
    -Dsurefire.failIfNoSpecifiedTests=false "$@"
