#!/usr/bin/env bash
# Build step, run by Maven in generate-sources after the AARs are copied to target/aar: unpacks them, puts their
# classes in target/classes, makes R for the app and each library that has an R.txt with Debian's aapt, packs the
# resource apk, and writes the config that points Robolectric at it and at the manifest.
set -euo pipefail
top=$PWD t=$PWD/target
res=(-S src/main/res) pkgs=
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
for f in "$t"/aar/*.aar; do
    d=${f%.aar}
    mkdir -p "$d" && (cd "$d" && jar xf "$f") && (cd "$t/classes" && jar xf "$d/classes.jar")
    # React Native's res refers to the old support library's resources, so none of it goes to aapt.
    case $d in *react-native*) continue ;; esac
    [ -d "$d/res" ] && res+=(-S "$d/res")
    [ -f "$d/R.txt" ] && pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
done
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.apk"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$top/src/main/AndroidManifest.xml" "$t/resources.apk" \
    > "$t/test-classes/com/android/tools/test_config.properties"
