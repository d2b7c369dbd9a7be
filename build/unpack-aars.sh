#!/usr/bin/env bash
# Gradle's part, done for Maven: unpacks the AARs that copy-dependencies left in target/aars,
# puts their classes on the classpath, and compiles src/main/res with their res/ through Debian's
# aapt into the resource apk that Robolectric reads (with src/test/assets as its assets) and the R
# classes.
# Usage: build/unpack-aars.sh <target dir>
set -euo pipefail

target=$(realpath "$1")
base=$(realpath "$(dirname "$0")/..")
framework=/usr/share/android-framework-res/framework-res.apk
# The first commit holds these packages' R classes, with their values: aapt must not make them again.
kept_r="androidx.lifecycle.runtime androidx.lifecycle.viewmodel.savedstate com.example.cmplibrary"

command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework is missing: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar-res"

# Extracts an AAR's classes.jar and libs/*.jar into a classes folder.
unpack_classes() {
  local aar=$1 into=$2 tmp
  tmp=$(mktemp -d)
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$into"
  done
  rm -rf "$tmp"
}

res_args=(-S "$base/src/main/res")
extra=()
for aar in "$target"/aars/main/*.aar; do
  name=$(basename "$aar" .aar)
  stamp="$target/aar-res/$name.done"
  if [ ! -f "$stamp" ] || [ "$aar" -nt "$stamp" ]; then
    unpack_classes "$aar" "$target/classes"
    rm -rf "$target/aar-res/$name"
    mkdir -p "$target/aar-res/$name"
    unzip -q -o "$aar" 'res/*' 'AndroidManifest.xml' -d "$target/aar-res/$name" 2>/dev/null || true
    # aapt v1 does not know the <id name="x"/> shorthand of newer AARs.
    if [ -d "$target/aar-res/$name/res" ]; then
      find "$target/aar-res/$name/res" -path '*/values*/*.xml' -exec \
        sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
    touch "$stamp"
  fi
  if [ -d "$target/aar-res/$name/res" ]; then
    res_args+=(-S "$target/aar-res/$name/res")
    package=$(grep -o 'package="[^"]*"' "$target/aar-res/$name/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ -n "$package" ] && [[ " $kept_r " != *" $package "* ]]; then
      extra+=("$package")
    fi
  fi
done

# AARs that only the tests use (Robolectric's) go to the test classes.
for aar in "$target"/aars/all/*.aar; do
  name=$(basename "$aar")
  if [ ! -f "$target/aars/main/$name" ]; then
    stamp="$target/aar-res/$name.test.done"
    if [ ! -f "$stamp" ] || [ "$aar" -nt "$stamp" ]; then
      unpack_classes "$aar" "$target/test-classes"
      touch "$stamp"
    fi
  fi
done

extra_packages=$(IFS=:; echo "${extra[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" \
  -A "$base/src/test/assets" \
  "${res_args[@]}" \
  -J "$target/generated-sources/r" \
  --extra-packages "$extra_packages" \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/test/assets
android_custom_package=com.misano
EOF
