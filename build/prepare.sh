#!/usr/bin/env bash
# Build step run by Maven before compiling: unpacks each AAR's classes.jar into target/classes,
# links the app's, the scanner's and the AARs' res with Debian's aapt (R classes and the resource
# apk) and writes the test_config.properties through which Robolectric finds them.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
t=$top/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes/com/android/tools" "$t/generated-sources/r"
packages=com.google.zxing.client.android
res=()
for d in "$top"/00*/src/main/res; do res+=(-S "$d"); done
for aar in "$t"/aars/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  [ -f "$dir/classes.jar" ] && (cd "$t/classes" && jar xf "$dir/classes.jar" && rm -rf META-INF)
  [ -d "$dir/res" ] || continue
  # Debian's aapt reads <id name="x"/> in values only in its <item type="id"> form
  find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
  res+=(-S "$dir/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
done
aapt package -f -m --auto-add-overlay -M "$top/001_com/src/main/AndroidManifest.xml" "${res[@]}" -A "$top/001_com/src/main/assets" \
  --extra-packages "$packages" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/001_com/src/main/AndroidManifest.xml
android_merged_resources=$top/001_com/src/main/res
android_merged_assets=$top/001_com/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.e1c.mobile
PROPS
