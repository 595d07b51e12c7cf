#!/bin/bash
# Stand-in backend for the Slangger app: stops what start.sh started (parse-server, then the
# private PostgreSQL cluster). Data stays in data/.
DIR=$(cd "$(dirname "$0")" && pwd)
DATA=$DIR/data
PID_FILE=$DATA/parse-server.pid

if [ -f "$PID_FILE" ]; then
  PID=$(cat "$PID_FILE")
  if kill "$PID" 2>/dev/null; then
    for _ in $(seq 1 20); do
      kill -0 "$PID" 2>/dev/null || break
      sleep 0.5
    done
    kill -9 "$PID" 2>/dev/null
  fi
  rm -f "$PID_FILE"
fi

PG_BIN=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1)
if [ -f "$DATA/pg/postmaster.pid" ]; then
  runuser -u postgres -- "$PG_BIN/pg_ctl" -D "$DATA/pg" -w -m fast stop
fi
exit 0
