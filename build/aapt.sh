#!/usr/bin/env bash
# Android part of the build, run by Maven at generate-sources:
# the unpacked AARs' classes.jar go into target/classes (Maven puts no AAR on a class path),
# aapt makes R for the app and each library package, and the resource package that
# Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=(); pkgs=()
for a in $(find $T/aars -name '*.aar' | sort); do
  [ -d "${a%.aar}" ] || unzip -qo "$a" -d "${a%.aar}"
done
for m in $(find $T/aars -name AndroidManifest.xml | sort); do
  d=$(dirname "$m")
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$extra" -F $T/wargakita1.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/wargakita1.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=zenvavia.com.wargakita1
P
