#!/bin/bash
# Starts the stand-ins (run.sh) in the background for the tests, or stops them:
#   stubs/server/background.sh start|stop
# Their desk is the FIFO target/stubs/desk (the tests write desk lines into it), their output goes
# to target/stubs/server.log and the log server's file is target/stubs/logserver.log.
set -e
ROOT=$(cd "$(dirname "$0")/../.." && pwd)
DIR="$ROOT/target/stubs"
mkdir -p "$DIR"
case "$1" in
start)
	rm -f "$DIR/desk" "$DIR/server.log"
	mkfifo "$DIR/desk"
	# A writer that keeps the FIFO open, so the stand-in's reader never sees the end.
	nohup sleep infinity > "$DIR/desk" 2>/dev/null &
	echo $! > "$DIR/desk.pid"
	nohup "$ROOT/stubs/server/run.sh" --log-file "$DIR/logserver.log" < "$DIR/desk" > "$DIR/server.log" 2>&1 &
	echo $! > "$DIR/server.pid"
	for i in $(seq 1 120); do
		grep -q "ready:" "$DIR/server.log" 2>/dev/null && exit 0
		kill -0 "$(cat "$DIR/server.pid")" 2>/dev/null || break
		sleep 0.5
	done
	cat "$DIR/server.log" >&2
	echo "the stand-ins did not start" >&2
	exit 1
	;;
stop)
	for p in server desk; do
		[ -f "$DIR/$p.pid" ] && kill "$(cat "$DIR/$p.pid")" 2>/dev/null || true
		rm -f "$DIR/$p.pid"
	done
	;;
*)
	echo "usage: $0 start|stop" >&2
	exit 2
	;;
esac
