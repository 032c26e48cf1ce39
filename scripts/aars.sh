#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars, fixes the three things in their
# resources that Debian's aapt (v1) rejects, links the app's and the libraries' resources into R classes
# and target/resources.ap_, and puts every classes.jar into target/classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/generated-sources/r $T/classes
res_args=()
packages=com.galvetro.sdk
for f in $T/aars/*.aar; do
  name=$(basename "$f" .aar)
  d=$T/aar/$name
  mkdir -p "$d"
  unzip -q -o "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then
    unzip -q -o "$d/classes.jar" -d $T/classes -x 'META-INF/*'
  fi
  for j in "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d $T/classes -x 'META-INF/*'
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    if [ -f "$d/res/values/values.xml" ]; then
      sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' "$d/res/values/values.xml"
      sed -i -E '/<declare-styleable/,/<\/declare-styleable>/ s|(<attr[^>]*name="android:[^"]*")\s+format="[^"]*"|\1|g' "$d/res/values/values.xml"
      sed -i -E '/<declare-styleable/,/<\/declare-styleable>/ s|(<attr)\s+format="[^"]*"([^>]*name="android:[^"]*")|\1\2|g' "$d/res/values/values.xml"
    fi
    for l in "$d"/res/layout*/*.xml; do
      [ -f "$l" ] && sed -i 's|"@id/|"@+id/|g' "$l"
    done
    res_args+=(-S "$d/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    packages="$packages:$pkg"
  fi
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --extra-packages "$packages" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
