#!/bin/bash
# Stops the local parse-server started by start.sh (PostgreSQL keeps running).
cd "$(dirname "$0")"
if [ -f server.pid ]; then
    kill "$(cat server.pid)" 2>/dev/null || true
    rm -f server.pid
fi
