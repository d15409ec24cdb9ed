#!/bin/sh
# Builds the app's H2 spatial database from zurich.sql and its offline search index (folder
# zurich/, written by ZurichIndex.java through the app's app.search.PointIndexer) and writes
# them, zipped the way SplashScreenActivity unzips them (zurich.mv.db and zurich/, extracted into
# <dataDir>/databases), to src/main/assets/zurich.zip.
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

# the index: Lucene and the app's own indexer classes (android-all only to compile them)
CP="$CP:$M2/org/apache/lucene/lucene-core/3.6.2/lucene-core-3.6.2.jar"
CP="$CP:$M2/org/apache/lucene/lucene-analyzers/3.6.2/lucene-analyzers-3.6.2.jar"
CP="$CP:$M2/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar"
javac -nowarn -d "$OUT/classes" -cp "$CP" ../java/app/search/SearchIndex.java ../java/app/search/PointIndexer.java
java -cp "$CP:$OUT/classes" ZurichIndex.java "$OUT"

(cd "$OUT" && zip -q -X -r zurich.zip zurich.mv.db zurich)
mkdir -p ../assets
mv "$OUT/zurich.zip" ../assets/zurich.zip
ls -l ../assets/zurich.zip
