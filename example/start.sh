#!/bin/sh
# The example start (see Start.java): builds, then runs the app with the host stand-in; standard
# input goes to the session, so Maven itself reads none of it.
set -e
cd "$(dirname "$0")/.."
mvn -B -ntp -q test-compile dependency:build-classpath -Dmdep.outputFile=target/start.classpath -Dmdep.includeScope=test < /dev/null
exec java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/start.classpath)" dk.jalvilio.tn5250i.Start
