#!/bin/bash
# aar-prep.sh BASEDIR BUILDDIR APP_PKG MAIN_AARS TEST_AARS   (AAR lists are path-separated, from dependency:build-classpath)
# Unpacks the AARs Maven resolved, merges their classes.jar into target/aar-classes (test-only ones into
# target/aar-test-classes), runs aapt1 over app + library res/ to make R.java for every package and a
# resource apk, and writes Robolectric's com/android/tools/test_config.properties.
set -euo pipefail
B=$1; T=$2; APP_PKG=$3; MAIN=$4; TEST=$5
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/aar-classes" "$T/aar-test-classes" "$T/generated-sources/r" "$T/aar-test-config"
mkdir -p "$T/aar" "$T/aar-classes" "$T/aar-test-classes" "$T/generated-sources/r" "$T/aar-test-config/com/android/tools"
S=(); P=()
IFS=: read -ra MAIN_A <<< "$MAIN"; IFS=: read -ra TEST_A <<< "$TEST"
for a in "${MAIN_A[@]}" "${TEST_A[@]}"; do
  d=$T/aar/$(basename "$a" .aar)
  [ -d "$d" ] && continue                      # test list repeats the main AARs
  out=$T/aar-test-classes; [[ ":$MAIN:" == *":$a:"* ]] && out=$T/aar-classes
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] || continue; unzip -qo "$j" -d "$out"; done
  [ "$out" = "$T/aar-classes" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then S+=(-S "$d/res"); fi
  P+=("$(tr -s ' \n\t' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')")
done
aapt package -f -m --auto-add-overlay -I "$FW" -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" -A "$B/src/main/assets" "${S[@]}" \
  --extra-packages "$(printf '%s\n' "${P[@]}" | sort -u | paste -sd:)" -J "$T/generated-sources/r" -F "$T/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$B/src/main/AndroidManifest.xml" "$T/resources.ap_" "$APP_PKG" > "$T/aar-test-config/com/android/tools/test_config.properties"
