#!/bin/bash
# Android build step, run by Maven (exec-maven-plugin, generate-sources): puts the classes of each AAR
# on the class path (target/classes), runs aapt to generate R and the resource apk, and writes the
# test_config.properties through which Robolectric loads that apk.
# Arguments: framework-res.apk, the test class path.
set -e
cd "$(dirname "$0")"
FW=$1
T=$PWD/target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-libs" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/assets"
RES=()
PKGS=()
IFS=: read -ra ENTRIES <<< "$2"
for f in "${ENTRIES[@]}"; do
  case "$f" in *.aar) ;; *) continue ;; esac
  d=$T/aar/$(basename "$f" .aar)
  mkdir -p "$d"
  unzip -qo "$f" -d "$d"
  out=$T/classes
  case "$f" in */androidx/test/*) out=$T/test-libs ;; esac
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out"; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 knows no <id name=".."/> tag: write it as an id item.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    RES+=(-S "$d/res")
    PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I "$FW" -J "$T/generated-sources/r" --custom-package com.velvivo \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F "$T/velvivo.apk"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/velvivo.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=com.velvivo
PROPS
