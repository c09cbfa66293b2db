#!/usr/bin/env bash
# Stops the stand-in server that start.sh started, by the pid it wrote to keys/server.pid.
pidfile="$(cd "$(dirname "$0")" && pwd)/keys/server.pid"
[ -f "$pidfile" ] || { echo "stand-in server not running (no $pidfile)"; exit 0; }
kill "$(cat "$pidfile")" 2>/dev/null && echo "stand-in server stopped" || echo "stand-in server was not running"
rm -f "$pidfile"
