#!/bin/sh
# Build step (run by maven-antrun-plugin in generate-sources): unpacks each AAR that
# maven-dependency-plugin copied under target/aar, puts its classes on the class path,
# makes R and the resource package with Debian's aapt, and tells Robolectric where they are.
set -e
T="$PWD/target"
RES="" PKGS=""
for kind in main test; do
    [ "$kind" = main ] && out="$T/classes" || out="$T/test-classes"
    mkdir -p "$out"
    for aar in "$T/aar/$kind"/*.aar; do
        [ -f "$aar" ] || continue
        d="${aar%.aar}"
        rm -rf "$d" && unzip -qo "$aar" -d "$d"
        for jar in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
        done
        [ "$kind" = main ] || continue
        [ -d "$d/res" ] && RES="$RES -S $d/res"
        if [ -s "$d/R.txt" ]; then
            p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
            PKGS="${PKGS:+$PKGS:}$p"
        fi
    done
done
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res $RES --extra-packages "$PKGS" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.galrafen.wangw
EOF
