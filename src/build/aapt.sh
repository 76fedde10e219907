#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks each AAR that copy-dependencies left
# in target/aars, puts its classes.jar on the class path (main AARs into target/classes, the test
# ones into target/test-classes), then runs Debian's aapt over the app's res and every AAR's res to
# write R.java and the resource apk, and the test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/../.."
t=target; a=$t/aars; fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(-S src/main/res); pkgs=()
for kind in main test; do
  out=classes; [ $kind = test ] && out=test-classes
  for f in "$a/$kind"/*.aar; do
    [ -e "$f" ] || continue
    d="${f%.aar}"; rm -rf "$d"; unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/$out" -x 'META-INF/*'
    if [ $kind = main ] && [ -d "$d/res" ]; then
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(printf "%s\n" "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$fw" \
  -J $t/generated-sources/r -F $t/resources.apk ${extra:+--extra-packages "$extra"}
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.fennolor.kidsunited\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.apk" > $t/test-classes/com/android/tools/test_config.properties
