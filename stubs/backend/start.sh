#!/bin/bash
# Stand-in backend for the Slangger app: starts PostgreSQL (a private cluster listening on
# 127.0.0.1:5433 only, data in data/pg) and the real parse-server (config.js, cloud/main.js) on
# 127.0.0.1:1337, then waits until http://127.0.0.1:1337/parse/health answers ok. Can be run
# again: what already runs is left running. Exits non-zero on failure. stop.sh stops both.
set -euo pipefail
DIR=$(cd "$(dirname "$0")" && pwd)
DATA=$DIR/data
PG_PORT=5433
HEALTH_URL=http://127.0.0.1:1337/parse/health

if ! ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1; then
  apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
PG_BIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)

mkdir -p "$DATA/pg"
touch "$DATA/postgres.log"
chown postgres:postgres "$DATA/pg" "$DATA/postgres.log"
chmod 700 "$DATA/pg"
if [ ! -f "$DATA/pg/PG_VERSION" ]; then
  runuser -u postgres -- "$PG_BIN/initdb" -D "$DATA/pg" -U postgres -A trust >"$DATA/initdb.log"
fi
if ! runuser -u postgres -- "$PG_BIN/pg_ctl" -D "$DATA/pg" status >/dev/null 2>&1; then
  runuser -u postgres -- "$PG_BIN/pg_ctl" -D "$DATA/pg" -w -l "$DATA/postgres.log" start \
    -o "-p $PG_PORT -c listen_addresses=127.0.0.1 -c unix_socket_directories=''"
fi
if [ -z "$("$PG_BIN/psql" -h 127.0.0.1 -p $PG_PORT -U postgres -tAc "SELECT 1 FROM pg_database WHERE datname = 'slangger'")" ]; then
  "$PG_BIN/createdb" -h 127.0.0.1 -p $PG_PORT -U postgres slangger
fi

if [ ! -d "$DIR/node_modules/parse-server" ]; then
  (cd "$DIR" && npm ci)
fi

PID_FILE=$DATA/parse-server.pid
if ! { [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null; }; then
  if curl -fsS "$HEALTH_URL" >/dev/null 2>&1; then
    echo "port 1337 already answers, but not from the parse-server started here" >&2
    exit 1
  fi
  rm -f "$PID_FILE"
  # From inside data/: the files adapter (data/files) and the logs (data/logs) write there.
  # In a session of its own (setsid), so it outlives the caller; $$ is node's id after exec.
  (cd "$DATA" && setsid bash -c 'echo $$ >"$1" && exec node "$2/node_modules/parse-server/bin/parse-server" "$2/config.js"' \
    _ "$PID_FILE" "$DIR" >>"$DATA/parse-server.log" 2>&1 </dev/null &)
fi

for _ in $(seq 1 60); do
  if curl -fsS "$HEALTH_URL" 2>/dev/null | grep -q '"ok"'; then
    echo "parse-server is up: http://localhost:1337/parse"
    exit 0
  fi
  if [ -f "$PID_FILE" ] && ! kill -0 "$(cat "$PID_FILE")" 2>/dev/null; then
    break
  fi
  sleep 1
done
echo "parse-server did not become healthy; see $DATA/parse-server.log" >&2
tail -n 30 "$DATA/parse-server.log" >&2
exit 1
