# Sourced by make-zurich.sh and make-routing.sh: the H2 and H2GIS jars (the versions in pom.xml)
# from the local Maven repository (run `mvn -q dependency:resolve` once if they are missing).
M2="${M2_REPO:-$HOME/.m2/repository}"
CP="$M2/com/h2database/h2/1.4.196/h2-1.4.196.jar"
CP="$CP:$M2/org/orbisgis/h2gis-functions/1.3.2/h2gis-functions-1.3.2.jar"
CP="$CP:$M2/org/orbisgis/h2gis-api/1.3.2/h2gis-api-1.3.2.jar"
CP="$CP:$M2/org/orbisgis/h2gis-utilities/1.3.2/h2gis-utilities-1.3.2.jar"
CP="$CP:$M2/org/orbisgis/cts/1.4.0/cts-1.4.0.jar"
CP="$CP:$M2/org/orbisgis/poly2tri-core/0.1.2/poly2tri-core-0.1.2.jar"
CP="$CP:$M2/com/vividsolutions/jts-core/1.14.0/jts-core-1.14.0.jar"
CP="$CP:$M2/com/vividsolutions/jts-io/1.14.0/jts-io-1.14.0.jar"
CP="$CP:$M2/org/slf4j/slf4j-api/1.7.36/slf4j-api-1.7.36.jar"
