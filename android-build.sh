#!/bin/bash
# Run by Maven in generate-sources. Unpacks the AARs that maven-dependency-plugin copied to
# target/aar (the app's) and target/test-aar (the tests'), puts each classes.jar on the main or
# the test class path, and makes R, for the app and for each AAR with resources, and the
# resource APK that Robolectric reads, with Debian's aapt.
set -e
cd "$(dirname "$0")"
res="-S src/main/res"
packages=""
for aar in target/aar/*.aar target/test-aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "../$(basename "$aar")")
    classes=target/classes
    [ "$(dirname "$aar")" = target/test-aar ] && classes=target/test-classes
    mkdir -p "$classes" && (cd "$classes" && jar xf "../../$dir/classes.jar")
    if [ -d "$dir/res" ]; then
        res="$res -S $dir/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk $res \
    --extra-packages "${packages#:}" -J target/generated-sources/r -F target/resources.ap_
