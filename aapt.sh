#!/bin/bash
# Unzips the AARs' classes into target/classes (test-only ones into target/aar-test-classes),
# then links the resources with aapt into R.java (the app's and the library's) and target/resources.ap_.
set -e
T=target
mkdir -p $T/classes $T/aar-test-classes $T/generated-sources/r $T/test-classes/com/android/tools $T/aar-x
S=""; P="com.selletor.library.app"
for a in $T/aar/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar-x/$n
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
for a in $T/aar-test/*.aar; do
  [ -f "$a" ] || continue
  case " $(ls $T/aar) " in *" $(basename "$a") "*) continue;; esac
  unzip -qo -j "$a" classes.jar -d $T/aar-x/tmp && unzip -qo $T/aar-x/tmp/classes.jar -d $T/aar-test-classes
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r --extra-packages "$P" -F $T/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.jaldano.dvsonghan\n' \
  "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
