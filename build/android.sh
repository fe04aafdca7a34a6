#!/bin/bash
# What Maven can't do by itself for an Android app: takes the classes and resources out of the
# AARs that the pom copied to target/aar-files, builds the resource table and the R classes with
# aapt, writes Robolectric's test_config.properties, and builds the native stand-ins of stubs/.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/aar-classes $T/sqlcipher-classes $T/gen-r $T/assets
mkdir -p $T/aar $T/aar-classes $T/sqlcipher-classes $T/gen-r $T/native $T/assets $T/aapt $T/robolectric/com/android/tools
pkgs=com.getcapacitor.android
for f in $T/aar-files/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar/$n
  mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  out=$T/aar-classes; case $n in android-database-sqlcipher*) out=$T/sqlcipher-classes;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $out; done
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs="$pkgs:$p"
  # aapt (Android 10) reads neither <id name="x"/> nor android:lStar (API 31).
  for v in "$d"/res/values*/*.xml; do
    [ -f "$v" ] && sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g; /<attr name="android:lStar"/d' "$v"
  done
done
rm -rf $T/aar-classes/META-INF $T/sqlcipher-classes/META-INF
(cd $T/aar-classes && jar cf ../aar-classes.jar .)
(cd $T/sqlcipher-classes && jar cf ../sqlcipher-classes.jar .)
res=""; for r in $T/aar/*/res; do [ -d "$r" ] && res="$res -S $r"; done
sed 's/\${applicationId}/chat.aster.app/g' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
# This framework-res (API 29) knows neither attribute (API 31, 34); aapt only reads the manifest.
grep -vE 'android:(dataExtractionRules|foregroundServiceType)=' $T/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
cp -r $CAP/assets/. $T/assets/
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay --no-version-vectors -M $T/aapt/AndroidManifest.xml -S src/main/res -S $CAP/res $res \
  -A $T/assets -I $FW -J $T/gen-r -F $T/resources.ap_ --extra-packages "$pkgs"
# chat/aster/app/R.java of the first commit is the app's R; its ids are pinned by res/values/public.xml.
rm -f $T/gen-r/chat/aster/app/R.java
cat > $T/robolectric/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=chat.aster.app
P
for c in stubs/native/*.c; do
  [ -f "$c" ] && gcc -shared -fPIC -O2 -Wall -o $T/native/lib$(basename "$c" .c).so "$c" -lpthread
done
exit 0
