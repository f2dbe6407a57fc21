#!/usr/bin/env bash
# Run by Maven (generate-sources) after copy-dependencies has put the AARs in target/aar: puts each
# AAR's classes in target/classes, links the app's, Capacitor's and the AARs' resources with Debian's
# aapt (R classes for every library; the committed com.obnoto.app.R stays), merges the assets and
# writes the test_config.properties by which Robolectric finds the app.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target cap=$PWD/node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S "$cap/res") pkgs=com.getcapacitor.android
mkdir -p "$t/classes/com/android/tools" "$t/generated-sources/r"
for aar in "$t"/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
    [ -d "$d/res" ] || continue
    # Debian's aapt is older than these AARs: it refuses <id name=".."/> and android:lStar (API 31).
    [ -f "$d/res/values/values.xml" ] && sed -i -E 's#<id name="([^"]+)"/>#<item type="id" name="\1"/>#g;
        s#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' "$d/res/values/values.xml"
    res+=(-S "$d/res")
    pkgs+=:$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    -F "$t/resources.ap_" --extra-packages "$pkgs"
rm -rf "$t/generated-sources/r/com/obnoto"
rm -rf "$t/assets" && cp -r src/main/assets "$t/assets" && cp "$cap/assets/native-bridge.js" "$t/assets/"
cat > "$t/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.obnoto.app
EOF
