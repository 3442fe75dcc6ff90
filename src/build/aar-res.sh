#!/bin/bash
# Run by the pom (generate-sources): unzips each AAR that copy-dependencies put in target/aar
# (target/aar-test for the test scope), puts its classes.jar on the class path, makes R with
# Debian's aapt, and writes the test_config.properties that Robolectric reads.
set -e
T=target
A=$T/aar
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
for a in $A/*.aar $T/aar-test/*.aar; do
  d=${a%.aar}
  out=$T/classes
  case $a in
    $T/aar-test/*) [ -f "$A/$(basename "$a")" ] && continue; out=$T/test-classes;;
  esac
  [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$a" -d "$d"; }
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
  -S $A/com.android.support.appcompat-v7/res -S $A/com.android.support.support-compat/res \
  -S $A/com.android.support.coordinatorlayout/res -S $A/com.android.support.recyclerview-v7/res \
  -S $A/com.getbase.floatingactionbutton/res \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.v7.recyclerview:com.getbase.floatingactionbutton \
  -I "$1" -J $T/generated-sources/r -F $T/resources.ap_
B=$(pwd)
{
  echo "android_resource_apk=$B/$T/resources.ap_"
  echo "android_merged_manifest=$B/src/main/AndroidManifest.xml"
  echo "android_merged_assets=$B/src/main/assets"
  echo "android_custom_package=crop.computer.askey.spiderwifimesh"
} > $T/test-classes/com/android/tools/test_config.properties
