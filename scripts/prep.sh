#!/usr/bin/env bash
# Build preparation, run by Maven in generate-sources:
#  1. unpacks every AAR that Maven copied to target/aars/{main,test}: its classes into target/classes
#     (test-only AARs into target/test-classes), its res/ for aapt;
#  2. runs aapt once over the app's and the AARs' resources: R classes of every package, resources.ap_;
#  3. writes the test_config.properties that points Robolectric at the manifest and resource APK.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/aar-unpacked" "$T/generated-sources/r"
mkdir -p "$T/aar-unpacked" "$T/generated-sources/r" "$T/classes" "$T/test-classes"

res_dirs=()
packages=()
unpack() { # $1 = aar, $2 = classes destination
  local name dir
  name=$(basename "$1" .aar)
  dir="$T/aar-unpacked/$name"
  mkdir -p "$dir"
  unzip -q -o "$1" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -qq -o "$dir/classes.jar" -d "$2"
  fi
  for jar in "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$2"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 knows neither <id name="x"/> nor android:lStar (framework-res is API 29)
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
      -e '/android:lStar/d' {} +
    res_dirs+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
}
declare -A seen=()
for aar in "$T"/aars/main/*.aar; do
  seen[$(basename "$aar")]=1
  unpack "$aar" "$T/classes"
done
for aar in "$T"/aars/test/*.aar; do
  [ -n "${seen[$(basename "$aar")]:-}" ] && continue
  unpack "$aar" "$T/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
# framework-res is API 29, which has no foregroundServiceType "microphone": aapt gets the manifest
# without that attribute, Robolectric reads the real one.
mkdir -p "$T/aapt"
sed -E 's/ *android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
  -M "$T/aapt/AndroidManifest.xml" -S src/main/res "${res_dirs[@]}" \
  -I "$FRAMEWORK" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The app's own R.java is hand-written (res/values/public.xml pins the same ids).
rm -f "$T/generated-sources/r/com/echo/contact/R.java"
# androidx.core reads the framework's lStar through its own styleable index
find "$T/generated-sources/r" -name R.java -exec sed -i -E \
  's#^(\s*)public static final int ColorStateListItem_lStar *= *([0-9]+);#&\n\1public static final int ColorStateListItem_android_lStar = \2;#' {} +

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.echo.contact
PROPS
