#!/usr/bin/env bash
# Android build step that Maven lacks: unpacks the AARs copied to target/aars (runtime) and target/test-aars
# (test only), puts their classes on the class path, and links every res/ folder with Debian's aapt into R for
# the app and each library package, plus target/resources.ap_, the resource package Robolectric loads.
set -eu
cd "$(dirname "$0")/target"
res=()
pkgs=()
unpack() { # $1 the AAR, $2 where its classes go
    local d=aar/$(basename "$1" .aar)
    rm -rf "$d"
    unzip -qo "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
    if [ -d "$d/res" ]; then
        # aapt v1 does not know the aapt2 shorthand <id name="x"/>
        grep -rl '<id name=' "$d/res" | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
}
mkdir -p aar classes test-classes generated-sources/r
for a in aars/*.aar; do unpack "$a" classes; done
for a in test-aars/*.aar; do unpack "$a" test-classes; done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
    --custom-package com.tallevio.clouditalia --extra-packages "$extra" -F resources.ap_
