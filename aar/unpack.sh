#!/usr/bin/env bash
# Unpacks each AAR in $1/files into $1/unpacked/<name>/ (classes.jar, res/, AndroidManifest.xml)
# and merges all classes.jar into $1/aar-classes.jar.
set -euo pipefail
out=$1
rm -rf "$out/unpacked" "$out/merged" && mkdir -p "$out/unpacked" "$out/merged"
for aar in "$out"/files/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -q -o "$aar" 'classes.jar' 'res/*' AndroidManifest.xml -d "$out/unpacked/$name" 2>/dev/null || true
  if [ -f "$out/unpacked/$name/classes.jar" ]; then (cd "$out/merged" && unzip -q -o "../unpacked/$name/classes.jar" -x 'META-INF/*' >/dev/null 2>&1 || true); fi
done
rm -f "$out/aar-classes.jar"
(cd "$out/merged" && jar cf "$out/aar-classes.jar" .)
