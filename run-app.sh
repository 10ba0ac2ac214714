#!/usr/bin/env bash
# Starts the app under Robolectric, its host here, from its launcher (README: "Start the app").
# Options go to the run as -D settings: -Dbackend=https://localhost:8443 -Dphone=5550100
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -pl 001_app -am test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
cd 001_app
exec java -Djava.security.manager=allow -Drobolectric.usePreinstrumentedJars=false "$@" \
  -cp "target/test-classes:target/classes:$(cat target/cp.txt)" org.junit.runner.JUnitCore com.tordaro.pandemic.AppRun
