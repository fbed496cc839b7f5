#!/usr/bin/env bash
# Starts MariaDB for the app: its own data folder, 127.0.0.1:3306, the schema of src/main/sql loaded.
# Leaves a server that already answers on its socket running.
set -eu
top=$(cd "$(dirname "$0")/.." && pwd)
dir=${RALRONIX_DB_DIR:-$top/.mariadb}
sock=$dir/mysqld.sock
user=$(id -un)
mkdir -p "$dir"
if ! mariadb-admin --no-defaults --socket="$sock" -uroot ping >/dev/null 2>&1; then
    if [ ! -d "$dir/data/mysql" ]; then
        mariadb-install-db --no-defaults --user="$user" --datadir="$dir/data" \
            --auth-root-authentication-method=normal >"$dir/install.log" 2>&1
    fi
    setsid nohup mariadbd --no-defaults --user="$user" --datadir="$dir/data" --socket="$sock" \
        --bind-address=127.0.0.1 --port=3306 --pid-file="$dir/mysqld.pid" \
        --log-error="$dir/error.log" >/dev/null 2>&1 < /dev/null &
    for _ in $(seq 60); do
        mariadb-admin --no-defaults --socket="$sock" -uroot ping >/dev/null 2>&1 && break
        sleep 1
    done
fi
mariadb --no-defaults --socket="$sock" -uroot < "$top/src/main/sql/schema.sql"
echo "MariaDB on 127.0.0.1:3306 (data in $dir)"
