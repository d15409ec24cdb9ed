#!/bin/sh
# Builds the offline routing plugin's database from routing.sql, zipped the way
# PluginDownloadService extracts a plugin (one entry routing.mv.db, extracted into
# <dataDir>/plugins), to DIR/routing.zip (default: target/plugins/routing.zip) for the server
# that serves the plugin. The user and password are the ones app.busroute.RoutingDatabase opens
# it with.
#   sh src/main/sql/make-routing.sh [DIR]
set -e
cd "$(dirname "$0")"
. ./h2-classpath.sh
DEST="${1:-../../../target/plugins}"

OUT="$(mktemp -d)"
trap 'rm -rf "$OUT"' EXIT
URL="jdbc:h2:$OUT/routing"
java -cp "$CP" org.h2.tools.RunScript -url "$URL" -user db_user -password DB_PASSWORD_PLACEHOLDER -script routing.sql
java -cp "$CP" org.h2.tools.Shell -url "$URL" -user db_user -password DB_PASSWORD_PLACEHOLDER -sql "SHUTDOWN COMPACT" > /dev/null

(cd "$OUT" && zip -q -X routing.zip routing.mv.db)
mkdir -p "$DEST"
mv "$OUT/routing.zip" "$DEST/routing.zip"
ls -l "$DEST/routing.zip"
