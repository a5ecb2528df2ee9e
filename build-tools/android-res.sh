#!/bin/bash
# Maven generate-sources step: unpack AARs, make their res/ acceptable to aapt v1, compile all
# resources with aapt v1, generate R classes, put AAR classes on the class paths, write Robolectric's
# test_config.properties.   usage: android-res.sh BASEDIR BUILDDIR FRAMEWORK_RES_APK
set -euo pipefail
BASE=$1; T=$2; FW=$3
X=$T/aar-x; GEN=$T/generated-sources/r
rm -rf "$X" "$GEN" "$T/rtxt"; mkdir -p "$X" "$GEN" "$T/rtxt" "$T/classes" "$T/test-classes/com/android/tools"

# 1. unpack AARs; classes.jar + libs/*.jar -> target/classes (main) or target/test-classes (test)
unpack() { # dir-with-aars dest-classes
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar); mkdir -p "$X/$n"; unzip -q -o "$f" -d "$X/$n"
    for j in "$X/$n/classes.jar" "$X/$n"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qq -o "$j" -d "$2"; fi
    done
  done; return 0
}
unpack "$T/aars/main" "$T/classes"
unpack "$T/aars/test" "$T/test-classes"
rm -rf "$X"/androidx.test.*   # test AARs: classes only

# 2. fix res for aapt v1
for d in "$X"/*; do [ -d "$d/res" ] && perl "$BASE/build-tools/fix-aar-res.pl" "$d/res" >/dev/null; done

# 3. extra "android" package (ids from android-all 35's android.R) with the public attrs/colors/dimens/bools
#    that framework-res.apk (API 29) lacks, e.g. android:lStar, @android:color/system_neutral1_600 (second aapt -I)
FX=$T/fw-extra; rm -rf "$FX"; mkdir -p "$FX/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$FX/AndroidManifest.xml"
cp "$BASE/build-tools/android-api30-35-public.xml" "$FX/res/values/public.xml"
aapt package -f -x -M "$FX/AndroidManifest.xml" -S "$FX/res" -F "$FX/fw-extra.apk"

# 4. resource dirs in priority order (app first, then dependents before their dependencies)
ORDER="com.google.android.material.material com.journeyapps.zxing-android-embedded androidx.constraintlayout.constraintlayout androidx.appcompat.appcompat androidx.appcompat.appcompat-resources"
S=(); LIBS=()
for d in $( (for o in $ORDER; do ls -d "$X/$o"-* 2>/dev/null; done; ls -d "$X"/*) | awk '!seen[$0]++'); do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && S+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    LIBS+=("$p=$d/R.txt")
  fi
done
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${S[@]}" \
  -I "$FW" -I "$FX/fw-extra.apk" \
  -J "$GEN" --output-text-symbols "$T/rtxt" -F "$T/resources.ap_" 2>&1 \
  | grep -v -e 'ResourceType W' -e 'is beyond type entryCount' -e 'entry count inconsistent' -e 'Package not found for resource #0101' || true
[ -f "$T/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }

# 5. library R classes (only each library's own symbols, ids from the merged table)
perl "$BASE/build-tools/gen-lib-r.pl" "$T/rtxt/R.txt" "$GEN" "${LIBS[@]}" 2> "$T/rtxt/missing.txt"
tail -1 "$T/rtxt/missing.txt"

# 6. Robolectric build-system API config
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.raldarex.vpn
PROPS
echo "android-res: ${#LIBS[@]} library R classes, $(echo "${S[@]}" | grep -o -- '-S' | wc -l) lib res dirs"
