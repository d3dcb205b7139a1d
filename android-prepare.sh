#!/usr/bin/env bash
# Called by pom.xml (generate-sources): puts the AARs' classes on the class path, makes R and the
# resource apk with aapt, builds libimghlp.so with gcc and extracts OpenCV's native library.
# Arguments: target directory, framework-res.apk, the org.openpnp:opencv jar, java.home.
set -euo pipefail
target=$1 framework=$2 opencv_jar=$3 java_home=$4
here=$(cd "$(dirname "$0")" && pwd)
main=$here/src/main

# Each AAR unpacked into target/aar/NAME; its classes.jar and libs/*.jar into target/classes
rm -rf "$target/aar"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/natives"
for aar in "$target"/aars/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$target/classes"
  done
done
# Debian's aapt rejects the <id name=".."/> shorthand
sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$target"/aar/*/res/values*/*.xml 2>/dev/null || true

res_args=(-S "$main/res")
packages=()
for dir in "$target"/aar/*/; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M "$main/AndroidManifest.xml" -I "$framework" \
  "${res_args[@]}" --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"

# The SDK's own native library
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
  "$main/jni/imghlp.c" -o "$target/natives/libimghlp.so" -ltiff -ljpeg

# OpenCV's native library for this machine
case "$(uname -m)" in
  aarch64|arm64) arch=ARMv8 ;;
  *) arch=x86_64 ;;
esac
unzip -qo -j "$opencv_jar" "nu/pattern/opencv/linux/$arch/libopencv_java490.so" -d "$target/natives"
mv -f "$target/natives/libopencv_java490.so" "$target/natives/libopencv_java4.so"
