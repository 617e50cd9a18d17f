#!/bin/sh
# The data-center database servers the pre-upgrade scan reads: MariaDB and PostgreSQL from Debian's
# packages, started on 127.0.0.1 at their default ports (3306, 5432), with the example's user and one
# database each (dc_alpha on MariaDB, dc_beta on PostgreSQL). Each database holds a big table
# (t_acme_order) and a small one (t_acme_stock), and the empty deployment record table the estimate
# reads. Run as root (or with sudo at hand); a second run changes nothing.
set -eu
DB_USER=mc
DB_PASSWORD=mc-example
BIG_ROWS=3000
SMALL_ROWS=20
SUDO=
[ "$(id -u)" = 0 ] || SUDO=sudo

if ! command -v mysqld_safe >/dev/null 2>&1 || ! command -v pg_ctlcluster >/dev/null 2>&1; then
    $SUDO apt-get update
    $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server postgresql
fi

wait_for() {
    i=0
    until "$@" >/dev/null 2>&1; do
        i=$((i + 1))
        [ $i -le 60 ] || { echo "server did not answer: $*" >&2; exit 1; }
        sleep 1
    done
}

# MariaDB: started directly (no systemd in a container), listening on loopback only.
if ! $SUDO mysqladmin ping >/dev/null 2>&1; then
    $SUDO mkdir -p /run/mysqld
    $SUDO chown mysql:mysql /run/mysqld
    $SUDO sh -c 'mysqld_safe --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &'
    wait_for $SUDO mysqladmin ping
fi
$SUDO mysql <<EOF
CREATE USER IF NOT EXISTS '$DB_USER'@'%' IDENTIFIED BY '$DB_PASSWORD';
CREATE DATABASE IF NOT EXISTS dc_alpha;
GRANT ALL ON dc_alpha.* TO '$DB_USER'@'%';
USE dc_alpha;
CREATE TABLE IF NOT EXISTS t_acme_order (fid INT PRIMARY KEY, fqty INT);
CREATE TABLE IF NOT EXISTS t_acme_stock (fid INT PRIMARY KEY, fqty INT);
CREATE TABLE IF NOT EXISTS t_bas_deployinfodetail (fdetailid BIGINT, fentryid BIGINT, fexectime DATETIME,
    ffilename VARCHAR(200));
INSERT IGNORE INTO t_acme_order SELECT seq, seq % 7 FROM seq_1_to_$BIG_ROWS;
INSERT IGNORE INTO t_acme_stock SELECT seq, seq % 7 FROM seq_1_to_$SMALL_ROWS;
ANALYZE TABLE t_acme_order, t_acme_stock;
EOF

# PostgreSQL: the package's cluster, started with pg_ctlcluster (listens on localhost by default).
PG_VERSION=$(pg_lsclusters -h | awk 'NR == 1 {print $1}')
if [ -z "$PG_VERSION" ]; then
    PG_VERSION=$(ls /usr/lib/postgresql | sort -n | tail -1)
    $SUDO pg_createcluster "$PG_VERSION" main
fi
if ! pg_isready -q -h 127.0.0.1 -p 5432; then
    $SUDO pg_ctlcluster "$PG_VERSION" main start
    wait_for pg_isready -q -h 127.0.0.1 -p 5432
fi
$SUDO su postgres -c "psql -q -v ON_ERROR_STOP=1" <<EOF
SET client_min_messages = warning;
DO \$\$BEGIN
  IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = '$DB_USER') THEN
    CREATE ROLE $DB_USER LOGIN PASSWORD '$DB_PASSWORD';
  END IF;
END\$\$;
SELECT 'CREATE DATABASE dc_beta OWNER $DB_USER' WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = 'dc_beta')
\gexec
EOF
PGPASSWORD=$DB_PASSWORD psql -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -U $DB_USER -d dc_beta <<EOF
SET client_min_messages = warning;
CREATE TABLE IF NOT EXISTS t_acme_order (fid INT PRIMARY KEY, fqty INT);
CREATE TABLE IF NOT EXISTS t_acme_stock (fid INT PRIMARY KEY, fqty INT);
CREATE TABLE IF NOT EXISTS t_bas_deployinfodetail (fdetailid BIGINT, fentryid BIGINT, fexectime TIMESTAMP,
    ffilename VARCHAR(200));
INSERT INTO t_acme_order SELECT g, g % 7 FROM generate_series(1, $BIG_ROWS) g ON CONFLICT DO NOTHING;
INSERT INTO t_acme_stock SELECT g, g % 7 FROM generate_series(1, $SMALL_ROWS) g ON CONFLICT DO NOTHING;
ANALYZE t_acme_order;
ANALYZE t_acme_stock;
EOF
echo "MariaDB 127.0.0.1:3306/dc_alpha and PostgreSQL 127.0.0.1:5432/dc_beta ready (user $DB_USER)"
