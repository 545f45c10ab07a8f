#!/usr/bin/env bash
# Unpacks each AAR, puts its classes (and libs/ jars) into the class output, and generates R.java
# (for the app and every library package) and the resource APK with Debian's aapt2.
# Usage: aars.sh <project dir> <AAR dir> <class output dir> <R output dir> <resource APK>
set -euo pipefail
project=$1 aars=$2 classes=$3 rdir=$4 apk=$5
links=() packages=()
mkdir -p "$classes" "$rdir"
for file in "$aars"/*.aar; do
  dir=${file%.aar}
  if [ ! -d "$dir" ] || [ "$file" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$file")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$classes" && jar xf "$jar")
    done
    rm -rf "$classes/META-INF"
    [ -d "$dir/res" ] && aapt2 compile --dir "$dir/res" -o "$dir/res.flat.zip"
  fi
  [ -f "$dir/res.flat.zip" ] && links+=(-R "$dir/res.flat.zip")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages+=("$pkg")
done
# The app's resources come last, so they override the libraries'.
app_flat=$(dirname "$apk")/app-res.flat.zip
aapt2 compile --dir "$project/src/main/res" -o "$app_flat"
aapt2 link -o "$apk" -I /usr/share/android-framework-res/framework-res.apk \
  --manifest "$project/src/main/AndroidManifest.xml" --auto-add-overlay "${links[@]}" -R "$app_flat" \
  --java "$rdir" --extra-packages "$(IFS=:; echo "${packages[*]}")"
