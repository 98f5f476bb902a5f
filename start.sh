#!/usr/bin/env bash
# Builds every part, then starts the stand-in console server with all built mods on the class path.
# Console lines are read from standard input (see README); files land in ./run (or the folder given).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -DskipTests install >&2
cp="stubs/target/classes:$(cat stubs/target/classpath.txt)"
for part in 00*/; do
    [ -d "${part}target/classes" ] && cp="$cp:${part}target/classes"
done
exec java -Dfile.encoding=UTF-8 -cp "$cp" standin.ConsoleServer "${1:-run}"
