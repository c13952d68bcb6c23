#!/usr/bin/env bash
# Unpacks each AAR dependency (copied to target/aar-files): its classes go into target/classes,
# its res is an overlay. Then compiles src/main/res into target/resources.ap_ and writes the R
# classes: the manifest package's, each AAR's and each apklib's.
set -e
framework="$1"; target=$(realpath "$2")
args=(-S src/main/res); extra=()
mkdir -p "$target/classes" "$target/generated-sources/r"
for file in "$target"/aar-files/*.aar; do
  [ -f "$file" ] || continue
  dir="$target/aar/$(basename "$file" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && jar xf "$file")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then (cd "$target/classes" && jar xf "$jar"); fi
    done
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then args+=(-S "$dir/res"); extra+=("$pkg"); fi
done
# Unpacked apklibs (target/apklib/NAME, by maven-dependency-plugin): their res too, with their R.
for dir in "$target"/apklib/*; do
  [ -d "$dir/res" ] || continue
  args+=(-S "$dir/res")
  extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
opts=()
if [ ${#extra[@]} -gt 0 ]; then opts=(--extra-packages "$(IFS=:; echo "${extra[*]}")"); fi
exec aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" "${opts[@]}"
