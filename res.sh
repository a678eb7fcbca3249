#!/usr/bin/env bash
# Unpacks the AARs in target/aar: their classes go to target/classes, and aapt makes the R classes
# (compiled into target/classes) and target/resources.ap_ from the app's res and theirs.
set -euo pipefail
cd "$(dirname "$0")"
t=target
res=(-S src/main/res)
pkgs=()
rm -rf $t/aar-x $t/r
mkdir -p $t/classes $t/r $t/aar-x
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes
  if [ -d "$d/res" ]; then
    # Debian's aapt does not take <id name="..."/>.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id /<item type="id" /g' {} +
    res+=(-S "$d/res")
  fi
  [ ! -s "$d/R.txt" ] || pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay --non-constant-id -J $t/r -M src/main/AndroidManifest.xml \
  "${res[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/r -name '*.java')
