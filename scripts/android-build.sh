#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpacks the AARs that maven-dependency-plugin
# copied into target/aar (their classes onto the class path), links the app's and the AARs'
# resources with Debian's aapt into target/resources.ap_, writes the library R classes, checks
# the ids of the given R.java against aapt's, and tells Robolectric where the apk is.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/aar-res" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

overlays=() packages=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-unpacked/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes"
  fi
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] || continue
  cp -r "$dir/res" "$T/aar-res/$name"
  # aapt v1 knows neither android:lStar (API 31) nor the <id name=".."/> shorthand.
  for f in $(grep -rl --include='*.xml' -e 'android:lStar' -e '<id name=' "$T/aar-res/$name" || true); do
    sed -i -e '/android:lStar/d' -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' "$f"
  done
  overlays+=(-S "$T/aar-res/$name")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${overlays[@]}" \
  -I "$FRAMEWORK" --extra-packages "$extra" -F "$T/resources.ap_" -J "$T/generated-sources/r"

# The given R.java stays; aapt's R for the app must give its names the same ids.
generated="$T/generated-sources/r/com/r2f/signageos/player/R.java"
grep -o '[a-zA-Z_]* = 0x7f[0-9a-f]*' src/main/java/com/r2f/signageos/player/R.java | tr -d ' ' | while read -r line; do
  grep -q "int ${line};" "$generated" || { echo "R.java id differs from aapt's: $line" >&2; exit 1; }
done
rm "$generated"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.r2f.signageos.player
PROPS
