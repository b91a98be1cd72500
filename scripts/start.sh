#!/usr/bin/env bash
# Starts the app as a phone would: the stub servers on this machine and the app on Robolectric from
# its launcher screen, driven by typed commands (see stubs/device/java/device/AppLauncher.java).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -Dkotlin.compiler.daemon=false test-compile dependency:build-classpath \
  -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" org.junit.runner.JUnitCore device.AppLauncher
