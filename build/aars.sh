#!/usr/bin/env bash
# Unpacks each AAR, puts its classes (and libs/ jars) into the class output, and generates R.java
# (for the app and every library package) and the resource APK with Debian's aapt.
# Usage: aars.sh <project dir> <AAR dir> <class output dir> <R output dir> <resource APK>
set -euo pipefail
project=$1 aars=$2 classes=$3 rdir=$4 apk=$5
args=() packages=()
mkdir -p "$classes" "$rdir"
for file in "$aars"/*.aar; do
  dir=${file%.aar}
  if [ ! -d "$dir" ] || [ "$file" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$file")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$classes" && jar xf "$jar")
    done
    rm -rf "$classes/META-INF"
  fi
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages+=("$pkg")
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$project/src/main/AndroidManifest.xml" -S "$project/src/main/res" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$rdir" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$apk"
