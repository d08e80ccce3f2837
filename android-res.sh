#!/usr/bin/env bash
# Android build step run by Maven (generate-sources), after the dependency plugin has
# copied every AAR into target/aars/{main,test}/ (main: compile/runtime scope, test: the rest):
#   1. unpack each AAR; its classes.jar (+ libs/*.jar) -> target/classes (main) or
#      target/test-classes (test), where javac, kotlinc and surefire all see them
#   2. aapt2-style <id name="x"/> in AAR values -> aapt v1 <item type="id" name="x"/>
#   3. aapt v1 links app + AAR res against framework-res.apk: R.java for the app and for
#      every AAR package, and target/resources.ap_ (the binary resource apk)
#   4. com/android/tools/test_config.properties for Robolectric (binary resources mode)
set -euo pipefail
base=$(cd "${1:-.}" && pwd)
t=$base/target
fw=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
gen=$t/generated-sources/aapt
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$gen"

for scope in main test; do
  out=$t/classes; [ "$scope" = test ] && out=$t/test-classes
  for aar in "$t"/aars/$scope/*.aar; do
    [ -f "$aar" ] || continue
    rm -rf "${aar%.aar}" && unzip -q "$aar" -d "${aar%.aar}"
  done
  for jar in "$t"/aars/$scope/*/classes.jar "$t"/aars/$scope/*/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
done

res=(-S "$base/src/main/res")
pkgs=()
for aar in "$t"/aars/main/*/; do
  if [ -d "$aar/res" ]; then
    find "$aar/res" -path '*/values*/*.xml' -exec \
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$aar/res")
  fi
  # a library's classes reference its own R class only if its R.txt lists something
  if [ -s "$aar/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -I "$fw" \
  --extra-packages "$extra" -J "$gen" -F "$t/resources.ap_"

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=$app_pkg
PROPS
