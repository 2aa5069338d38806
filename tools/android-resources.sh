#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied to target/aar-files, puts their classes in
# target/classes (those of the tests' AARs in target/test-classes), and makes R for the app and
# for every AAR with Debian's aapt.
# Usage (from the project's root, called by the pom): sh tools/android-resources.sh FRAMEWORK_RES_APK
set -e
framework=$1
t=target
mkdir -p $t/aars $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
for aar in $t/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    if [ ! -d "$t/aars/$name" ]; then
        mkdir -p "$t/aars/$name"
        unzip -q -o "$aar" -d "$t/aars/$name"
        if [ -f "$t/aars/$name/classes.jar" ]; then
            unzip -q -o "$t/aars/$name/classes.jar" -d $t/classes -x 'META-INF/*'
        fi
    fi
done
for aar in $t/test-aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    if [ ! -f "$t/aar-files/$name.aar" ] && [ ! -d "$t/test-aars/$name" ]; then
        mkdir -p "$t/test-aars/$name"
        unzip -q -o "$aar" classes.jar -d "$t/test-aars/$name"
        unzip -q -o "$t/test-aars/$name/classes.jar" -d $t/test-classes -x 'META-INF/*'
    fi
done
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/aars/*/AndroidManifest.xml | sort -u | paste -sd: -)
res=""
for d in $t/aars/*/res; do
    [ -d "$d" ] && res="$res -S $d"
done
assets=""
[ -d src/main/assets ] && assets="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res $assets \
    -I "$framework" -J $t/generated-sources/r -F $t/mediaplayer.ap_ --extra-packages "$packages"
root=$(pwd)
{
    echo "android_merged_manifest=$root/src/main/AndroidManifest.xml"
    echo "android_resource_apk=$root/$t/mediaplayer.ap_"
    echo "android_custom_package=fr.zennofen.mediaplayer"
    [ -d src/main/assets ] && echo "android_merged_assets=$root/src/main/assets"
    true
} > $t/test-classes/com/android/tools/test_config.properties
