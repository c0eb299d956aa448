#!/bin/bash
# Run by Maven before compiling: unpacks the AAR libraries that it copied to target/aar, makes R.java
# and target/resources.ap_ with Debian's aapt, and points Robolectric at the manifest and that apk.
set -e
cd "$(dirname "$0")/target"
mkdir -p lib classes
res=() pkgs=()
for a in aar/*.aar; do
  d=lib/$(basename "$a" .aar)
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  case $a in */monitor-*|*/espresso-*) out=test-classes ;; *) out=classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  [ -d "$d/res" ] || continue
  # Debian's aapt reads no aapt2-only forms: rewrite them.
  find "$d/res" -name '*.xml' -exec sed -i -E 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g;
    s/ android:lStar="[^"]*"//g; s/<id name="([^"]*)"\/>/<item type="id" name="\1"\/>/g;
    s/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' {} +
  res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$(realpath ../src/main/AndroidManifest.xml)" \
  "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
