#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to aar-files/ into aars/<name>/, and its classes (classes.jar, libs/*.jar)
# into the output folder, so that they are on the compile and test class paths (Maven does not do that for AARs).
set -euo pipefail
T=$1
mkdir -p "$T/classes"
for f in "$T"/aar-files/*.aar; do
  d="$T/aars/$(basename "$f" .aar)"
  [ "$d/classes.jar" -nt "$f" ] && continue
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$f" -d "$d"
  touch "$d/classes.jar"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && { unzip -q -o "$j" -d "$T/classes" -x "META-INF/*" || [ $? -eq 11 ]; }
  done
done
exit 0
