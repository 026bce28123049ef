#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar and makes R and the
# resource APK with Debian's aapt. Main AARs' classes go to target/classes, test-only ones
# (androidx.test:monitor, for Robolectric) to target/test-aar-classes.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar/x" "$t/test-aar-classes" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-aar-classes" "$t/generated-sources/r"
res=() packages=()
for aar in "$t"/aar/all/*.aar; do
  name=$(basename "$aar" .aar) x="$t/aar/x/$name"
  mkdir -p "$x" && unzip -qo "$aar" -d "$x"
  out="$t/test-aar-classes"
  if [ -f "$t/aar/main/$name.aar" ]; then
    out="$t/classes"
    [ -d "$x/res" ] && res+=(-S "$x/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"
