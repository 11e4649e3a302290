#!/bin/sh
# Starts the dispatch server STAND-IN (not the real server) and its HTTP stand-in (log server,
# payment page): compiles stubs/server/*.java with the project's shared protocol code
# (org.quavilia.taxi42.common and .util) into target/stubs, then runs it in the foreground.
# Standard input is the dispatcher's desk (see DispatchServer.java). Extra arguments are passed
# on, e.g.: stubs/server/run.sh --port 55560 --http-port 8080 --log-file target/logserver.log
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
ROOT=$(cd "$HERE/../.." && pwd)
OUT="$ROOT/target/stubs"
mkdir -p "$OUT"
javac -encoding UTF-8 -nowarn -XDsuppressNotes -d "$OUT" \
    "$ROOT"/src/main/java/org/quavilia/taxi42/common/*.java \
    "$ROOT"/src/main/java/org/quavilia/taxi42/util/*.java \
    "$HERE"/*.java
exec java -Dfile.encoding=UTF-8 -cp "$OUT" org.quavilia.taxi42.stubs.DispatchServer --data "$HERE/data.txt" "$@"
