#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AndroidX AARs listed in target/aar.path onto the
# class path and runs aapt, which makes R.java for the app, the shared library and each AAR package.
set -euo pipefail
base="$(cd "$(dirname "$0")/.." && pwd)"
target="$base/target"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r"
IFS=":" read -r -a aars < "$target/aar.path" || true
stamp="$target/aar/.path"
if ! cmp -s "$target/aar.path" "$stamp"; then
  for aar in "${aars[@]}"; do
    name="$(basename "$aar" .aar)"
    rm -rf "$target/aar/$name"; mkdir -p "$target/aar/$name"
    (cd "$target/aar/$name" && { unzip -qo "$aar" 2>/dev/null || jar xf "$aar"; })
    for jar in "$target/aar/$name/classes.jar" "$target/aar/$name"/libs/*.jar; do
      if [ -f "$jar" ]; then (cd "$target/classes" && { unzip -qo "$jar" -x 'META-INF/*' 2>/dev/null || jar xf "$jar"; }); fi
    done
  done
  cp "$target/aar.path" "$stamp"
fi
res=(-S "$base/src/main/res")
packages="com.garleno.sharedlibrary"
for aar in "${aars[@]}"; do
  dir="$target/aar/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" "${assets[@]}" \
  --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.ap_"
