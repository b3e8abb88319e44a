#!/bin/bash
# Starts the local stand-in for the hosted Parse service (PostgreSQL + PostGIS
# and parse-server on 127.0.0.1:1337/parse). Safe to run twice.
set -e
cd "$(dirname "$0")"
HEALTH=http://127.0.0.1:1337/parse/health

if curl -sf "$HEALTH" >/dev/null; then
    exit 0
fi

if ! pg_lsclusters -h | awk '$1 == 15 && $2 == "main"' | grep -q online; then
    pg_ctlcluster 15 main start
fi

psql_su() {
    PGOPTIONS='-c client_min_messages=warning' runuser -u postgres -- psql -X -q -v ON_ERROR_STOP=1 "$@"
}
if [ -z "$(psql_su -tAc "SELECT 1 FROM pg_roles WHERE rolname = 'swapshop'")" ]; then
    psql_su -c "CREATE ROLE swapshop LOGIN PASSWORD 'swapshop'"
fi
if [ -z "$(psql_su -tAc "SELECT 1 FROM pg_database WHERE datname = 'swapshop'")" ]; then
    psql_su -c "CREATE DATABASE swapshop OWNER swapshop"
fi
psql_su -d swapshop -c "CREATE EXTENSION IF NOT EXISTS postgis"

if [ ! -d node_modules ]; then
    npm ci --no-audit --no-fund
fi

nohup node index.js >server.log 2>&1 &
echo $! >server.pid

for i in $(seq 60); do
    if curl -sf "$HEALTH" >/dev/null; then
        exit 0
    fi
    if ! kill -0 "$(cat server.pid)" 2>/dev/null; then
        break
    fi
    sleep 1
done
echo "parse-server did not answer at $HEALTH; see $(pwd)/server.log" >&2
exit 1
