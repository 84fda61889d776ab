#!/usr/bin/env bash
# Build step (generate-sources): unpacks the Android libraries that Maven copied into target/android/libs,
# compiles the app's resources with theirs through Debian's aapt (R classes + resource apk for Robolectric)
# and puts the libraries' classes on the class path.
# Usage: android-prepare.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")" && pwd)
out=$target/android
cd "$out"
rm -rf abs pulltorefresh monitor r
mkdir -p abs pulltorefresh monitor r "$target/classes" "$target/test-classes"
(cd abs && jar xf ../libs/actionbarsherlock.aar)
(cd pulltorefresh && jar xf ../libs/library.apklib)
(cd monitor && jar xf ../libs/monitor.aar)
(cd "$target/classes" && jar xf "$out/abs/classes.jar")
(cd "$target/test-classes" && jar xf "$out/monitor/classes.jar")
rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"
aapt package -f -m --auto-add-overlay \
	--extra-packages com.actionbarsherlock:com.handmark.pulltorefresh.library \
	-M "$base/src/main/AndroidManifest.xml" \
	-S "$base/src/main/res" -S "$out/abs/res" -S "$out/pulltorefresh/res" \
	-I "$framework" -J "$out/r" -F "$out/resources.ap_"
