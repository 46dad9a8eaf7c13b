#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to aar-files/ into aars/<name>/, and its classes (classes.jar, libs/*.jar)
# into the output folder, so that they are on the compile and test class paths (Maven does not do that for AARs).
set -euo pipefail
T=$1
mkdir -p "$T/classes/.aar-stamps"
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar)
  d="$T/aars/$n"
  [ "$T/classes/.aar-stamps/$n" -nt "$f" ] && continue
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$T/classes" -x "META-INF/*.SF" "META-INF/*.RSA" "META-INF/*.DSA" "META-INF/MANIFEST.MF" || [ $? -eq 11 ]; fi
  done
  touch "$T/classes/.aar-stamps/$n"
done
