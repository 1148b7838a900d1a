#!/usr/bin/env bash
# Starts the app under Robolectric with the web API stand-in up (start/StartApp.java says how to
# drive it). Builds first; needs port 80 free.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test < /dev/null
exec java --add-opens=java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false \
	-Drobolectric.offline=true -Drobolectric.dependency.dir=target/robolectric-deps \
	-Djdk.net.hosts.file=stubs/hosts \
	-cp "target/test-classes:target/classes:target/androidx-monitor/classes.jar:$(cat target/classpath.txt)" \
	org.junit.runner.JUnitCore com.dorvorio.eatbyapp.StartApp
