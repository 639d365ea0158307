#!/bin/bash
# Build step run by Maven (antrun) in target/: unpacks each AAR's classes into classes/, makes R for
# the app and every AAR package with Debian's aapt, and tells Robolectric where the resource APK is.
set -e
base=$1 framework=$2
rm -rf aarx r; mkdir -p aarx r classes test-classes/com/android/tools
res=(); pkgs=()
for a in aar/*.aar; do
  d=aarx/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d classes
  # Debian's aapt knows ids only as <item type="id">
  if [ -d "$d/res" ]; then find "$d/res" -path "*/values*" -name "*.xml" -exec sed -i "s/<id name=/<item type=\"id\" name=/" {} +; res+=(-S "$d/res"); fi
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
done
aapt package -f -m --auto-add-overlay -J r -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res[@]}" -I "$framework" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.obvario.bletest\n' \
  "$PWD/resources.ap_" "$base/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
