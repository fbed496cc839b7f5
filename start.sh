#!/usr/bin/env bash
# Runs the app as the box would, under Robolectric (Android's stand-in here): MariaDB and the
# room-charge stand-in are started for it, then the launcher activity, which gets the given
# remote-control keys in order.   Usage: ./start.sh [KEY ...]   e.g. ./start.sh DPAD_RIGHT DPAD_CENTER
set -eu
cd "$(dirname "$0")"
bash scripts/start-mariadb.sh >/dev/null
port=${ROOM_CHARGE_PORT:-18089}
java stubs/com/ralronix/stubs/RoomChargeServer.java "$port" &
stub=$!
trap 'kill $stub 2>/dev/null' EXIT
for _ in $(seq 100); do
    (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
    sleep 0.2
done
mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false -Dkeys="$*" \
    -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port"
