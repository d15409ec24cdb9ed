#!/bin/sh
# Builds the app's H2 spatial database from zurich.sql and writes it, zipped the way
# SplashScreenActivity unzips it (one entry zurich.mv.db, extracted into <dataDir>/databases),
# to src/main/assets/zurich.zip.
#   sh src/main/sql/make-zurich.sh
set -e
cd "$(dirname "$0")"
. ./h2-classpath.sh

OUT="$(mktemp -d)"
trap 'rm -rf "$OUT"' EXIT
URL="jdbc:h2:$OUT/zurich"
java -cp "$CP" org.h2.tools.RunScript -url "$URL" -user sa -script zurich.sql
# rewrite the file without the space the build left free
java -cp "$CP" org.h2.tools.Shell -url "$URL" -user sa -sql "SHUTDOWN COMPACT" > /dev/null

(cd "$OUT" && zip -q -X zurich.zip zurich.mv.db)
mkdir -p ../assets
mv "$OUT/zurich.zip" ../assets/zurich.zip
ls -l ../assets/zurich.zip
