#!/usr/bin/env bash
# Makes sure MariaDB runs on this machine and holds the databases ocp_meta and ocp_monitor, with the
# user ocp (password ocp) that the server signs in as. Installs MariaDB from Debian's packages where
# the machine lacks it.
set -e
if [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
if ! mariadb-admin -uroot ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld
    chown mysql:mysql /run/mysqld 2>/dev/null || true
    start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
    for _ in $(seq 1 60); do
        mariadb-admin -uroot ping >/dev/null 2>&1 && break
        sleep 1
    done
fi
mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS ocp_meta;
CREATE DATABASE IF NOT EXISTS ocp_monitor;
CREATE USER IF NOT EXISTS 'ocp'@'localhost' IDENTIFIED BY 'ocp';
CREATE USER IF NOT EXISTS 'ocp'@'127.0.0.1' IDENTIFIED BY 'ocp';
GRANT ALL ON ocp_meta.* TO 'ocp'@'localhost';
GRANT ALL ON ocp_meta.* TO 'ocp'@'127.0.0.1';
GRANT ALL ON ocp_monitor.* TO 'ocp'@'localhost';
GRANT ALL ON ocp_monitor.* TO 'ocp'@'127.0.0.1';
-- each test context holds three connection pools
SET GLOBAL max_connections = 1000;
SQL
