#!/bin/bash
# generate-sources step: unpack the AARs copied to $1/aar/<scope>/, extract their classes.jar (+libs/*.jar) into
# target/classes (test scope: target/test-classes), then aapt: R.java (app + AARs with res) and resources.ap_.
set -euo pipefail
shopt -s nullglob
t=$1 res=() pkgs=()
for aar in "$t"/aar/*/*.aar; do
  d=${aar%.aar} out=$t/classes
  [[ $aar == "$t/aar/test/"* ]] && out=$t/test-classes
  rm -rf "$d"; mkdir -p "$out"; unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do unzip -qo "$j" -d "$out"; done
  if [[ $out == "$t/classes" && -n $(ls -A "$d/res" 2>/dev/null) ]]; then
    res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
