#!/usr/bin/env bash
# Generates R (for nl.mivenix and each AAR's package) and the resources apk with Debian's aapt,
# and writes Robolectric's test_config.properties. Run by the app's pom (generate-sources).
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
target=$top/target
gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen" "$target/test-classes/com/android/tools"
res=() pkgs=()
for dir in "$target"/aar/unpacked/*; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -J "$gen" -M "$top/src/main/AndroidManifest.xml" \
  -S "$top/src/main/res" "${res[@]}" -A "$top/src/main/assets" --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=nl.mivenix
PROPS
