#!/usr/bin/env bash
# Starts the singleplayer world of the stand-in host (stubs/host): builds first when needed, then
# each line on standard input is what the player types into chat.
set -euo pipefail
cd "$(dirname "$0")"
if [ ! -f target/choso_additions-1.0-agent.jar ] || [ -n "$(find src stubs pom.xml -newer target/choso_additions-1.0-agent.jar -print -quit)" ]; then
    mvn -q -DskipTests package >&2
fi
if [ ! -f target/classpath.txt ] || [ pom.xml -nt target/classpath.txt ]; then
    mvn -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
fi
exec java -javaagent:target/choso_additions-1.0-agent.jar -Dhost.gameDir=run -cp "target/classes:$(cat target/classpath.txt)" host.Main
