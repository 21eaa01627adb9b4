#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for, run by pom.xml in generate-sources:
# unpacks the AARs that copy-dependencies put in target/aars, links one resource apk from the
# app's, Capacitor's and the AARs' res with Debian's aapt (its R classes go to
# generated-sources/r), merges the assets, and writes the test_config.properties through which
# Robolectric finds them. Usage: android-build.sh CAPACITOR_DIR TARGET_DIR
set -euo pipefail
capacitor=$1
target=$2
app=$(cd "$(dirname "$0")" && pwd)/src/main
work=$target/android
config=$target/test-classes/com/android/tools
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work/aar" "$work/assets" "$target/classes" "$config" "$target/generated-sources/r"

res_args=(-S "$app/res" -S "$capacitor/src/main/res")
packages=()
for aar in "$target"/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/aar/$name
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    # The app's AARs go beside the app's classes, the test-only ones (Robolectric's) beside the
    # tests', so each class path sees what it needs.
    classes=$target/test-classes
    if [ -f "$target/aars/main/$name.aar" ]; then
        classes=$target/classes
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then
            (cd "$classes" && jar xf "$jar")
        fi
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 links against API 29: it wants the <id> shorthand spelt out and has no lStar.
        find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
cp -r "$app/assets/." "$work/assets/"
cp "$capacitor/src/main/assets/native-bridge.js" "$work/assets/"

aapt package -f --auto-add-overlay \
    -M "$app/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res_args[@]}" \
    -A "$work/assets" \
    --custom-package com.getcapacitor.android \
    -J "$work" \
    -F "$work/resources.apk"

# This aapt writes every --extra-packages R.java over the same file, so each library package gets
# a copy of the one R.java instead: the same class with its own package line, as aapt would write.
for package in com.getcapacitor.android "${packages[@]}"; do
    mkdir -p "$target/generated-sources/r/${package//.//}"
    sed "s/^package .*;/package $package;/" "$work/R.java" > "$target/generated-sources/r/${package//.//}/R.java"
done

cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$app/AndroidManifest.xml
android_merged_assets=$work/assets
android_resource_apk=$work/resources.apk
android_custom_package=com.elrenia.app
EOF
