#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator with a 176x208 screen.
#   ./run.sh               in a MicroEmulator window
#   ./run.sh --headless    with no display (the save is kept in memory only)
set -e
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
main=org.microemu.app.Main
if [ "$1" = "--headless" ]; then
  main=org.microemu.app.Headless
  shift
fi
exec java -cp "target/classes:$(cat target/classpath.txt)" $main --resizableDevice 176 208 --propertiesjad game.jad "$@" game.GameMIDlet
