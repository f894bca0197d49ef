#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin has copied every
# AAR into target/aar/<scope>/. Maven puts no AAR on a class path and Debian's aapt cannot read
# one, so this script:
#   1. unpacks each AAR into target/aar-unpacked/<name>/;
#   2. unpacks its classes.jar and libs/*.jar into target/classes (compile/runtime scope) or
#      target/test-classes (test scope), which puts them on javac's and surefire's class paths;
#   3. runs aapt over the app's res/ plus every AAR's res/ (app first, so the app wins), writing
#      R.java for the app and for every library package (same ids) and target/resources.ap_;
#   4. writes com/android/tools/test_config.properties, which is how Robolectric finds the APK.
# Usage: android-res.sh <project basedir> <build directory> [framework-res.apk]
set -euo pipefail

base=$1
target=$2
framework=${3:-/usr/share/android-framework-res/framework-res.apk}
manifest=$base/src/main/AndroidManifest.xml
gen=$target/generated-sources/r
unpacked=$target/aar-unpacked

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework not found: apt-get install -y android-framework-res" >&2; exit 1; }

# unzip, or the JDK's jar where unzip is missing
extract() {
  mkdir -p "$2"
  if command -v unzip >/dev/null; then
    unzip -qo "$1" -d "$2"
  else
    local zip
    zip=$(cd "$(dirname "$1")" && pwd)/$(basename "$1")
    (cd "$2" && "${JAVA_HOME:-/usr}/bin/jar" xf "$zip")
  fi
}

rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_dirs=(-S "$base/src/main/res")
asset_dirs=()
[ -d "$base/src/main/assets" ] && asset_dirs+=(-A "$base/src/main/assets")
packages=()

for scope_dir in "$target"/aar/*/; do
  scope=$(basename "$scope_dir")
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  for aar in "$scope_dir"*.aar; do
    [ -f "$aar" ] || continue
    dir=$unpacked/$(basename "$aar" .aar)
    extract "$aar" "$dir"
    [ -f "$dir/classes.jar" ] && extract "$dir/classes.jar" "$classes"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && extract "$jar" "$classes"; done
    [ "$scope" = test ] && continue   # test-only AARs (androidx.test:monitor, ...): classes only
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_dirs+=(-S "$dir/res"); fi
    if [ -d "$dir/assets" ] && [ -n "$(ls -A "$dir/assets")" ]; then asset_dirs+=(-A "$dir/assets"); fi
    packages+=("$(sed -n 's/\(^\|.*[[:space:]]\)package="\([^"]*\)".*/\2/p' "$dir/AndroidManifest.xml" | head -n 1)")
  done
done

app_package=$(sed -n 's/\(^\|.*[[:space:]]\)package="\([^"]*\)".*/\2/p' "$manifest" | head -n 1)
extra=$(printf '%s\n' "${packages[@]}" | grep -v -x -F "$app_package" | sort -u | paste -s -d :)

aapt package -f -m --auto-add-overlay \
  -M "$manifest" -I "$framework" \
  "${res_dirs[@]}" "${asset_dirs[@]}" \
  -J "$gen" --extra-packages "$extra" \
  -F "$target/resources.ap_"
# the app keeps its own Manifest.java (aapt writes one for the manifest's <permission>)
rm -f "$gen/${app_package//.//}/Manifest.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=$app_package
EOF
