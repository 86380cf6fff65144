#!/bin/bash
# Puts the support library's AAR classes on the class paths and makes R.java and the binary
# resources (target/resources.ap_) with Debian's aapt. Run by Maven at generate-sources.
set -e
cd "$(dirname "$0")/.."
T=$PWD/target
unpack() { # $1: folder of AARs, $2: classes folder
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        d=$T/aar/$(basename "$aar" .aar)
        if [ ! -d "$d" ]; then
            mkdir -p "$d" && (cd "$d" && jar xf "$aar")
        fi
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -e "$j" ] && (cd "$2" && jar xf "$j")
        done
    done
    rm -rf "$2/META-INF"
}
unpack "$T/aars/main" "$T/classes"
unpack "$T/aars/test" "$T/test-classes"
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res -S "$T/aar/com.android.support.appcompat-v7/res" \
    -S "$T/aar/com.android.support.recyclerview-v7/res" \
    -J "$T/generated-sources/r" \
    --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview \
    -F "$T/resources.ap_"
