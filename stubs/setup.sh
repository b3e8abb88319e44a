#!/usr/bin/env bash
# Sets up this machine for the build and the tests: the Debian packages that the build (aapt, the
# framework resources) and the local Parse backend (PostgreSQL with PostGIS) need, then starts the
# backend (stubs/parse-server/start.sh). Safe to run twice.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
need=""
for p in aapt android-framework-res postgresql-15 postgresql-15-postgis-3; do
    dpkg -s "$p" >/dev/null 2>&1 || need="$need $p"
done
if [ -n "$need" ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need
fi
bash "$here/parse-server/start.sh"
