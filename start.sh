#!/bin/sh
# Builds the program and starts it with the working folder stubs/; file paths given after it are opened at start.
set -e
top=$(cd "$(dirname "$0")" && pwd)
for arg in "$@"; do
    shift
    set -- "$@" "$(realpath -m -- "$arg")"
done
(cd "$top" && mvn -q -DskipTests package)
cd "$top/stubs"
exec java --module-path ../target/lib --add-modules ALL-MODULE-PATH \
    --add-exports javafx.graphics/com.sun.glass.ui=ALL-UNNAMED \
    $JAVA_OPTS -cp ../target/classes jalvazo.app.NLFXMain "$@"
