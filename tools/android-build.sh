#!/usr/bin/env bash
# Does the Android build steps Maven has no plugin for: puts each AAR's classes on the class path (main AARs into
# target/classes, test-only ones into target/test-classes), packages the app's and the libraries' resources with
# Debian's aapt into target/app.ap_, writes the libraries' R classes, and tells Robolectric where the package is.
# Run by Maven (maven-antrun-plugin) in generate-sources, after the AARs are copied to target/aar.
set -euo pipefail
T=target
GEN=$T/generated-sources/r
rm -rf $T/aar/x $GEN
mkdir -p $T/aar/x $T/classes $T/test-classes/com/android/tools $GEN
res=() pkgs=()
for aar in $T/aar/all/*.aar; do
  name=$(basename "$aar" .aar) d=$T/aar/x/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  out=$T/test-classes
  if [ -e "$T/aar/main/$name.aar" ]; then
    out=$T/classes
    if [ -n "$(ls "$d/res" 2>/dev/null)" ]; then
      # aapt1 reads neither <id name=…/> nor android:lStar (newer than its framework).
      find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"/d' {} +
      res+=(-S "$d/res")
      pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
  fi
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
  done
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $GEN -F $T/app.ap_
# The committed R.java stays the app's R; res/values/public.xml keeps aapt's ids equal to it.
APP_R=$GEN/com/miririx/keyboard/R.java
grep -o '[a-zA-Z_]* = 0x7f[0-9a-f]*' src/main/java/com/miririx/keyboard/R.java | tr -d ' ' | while read -r field; do
  grep -q "int $field;" $APP_R || { echo "R.java and aapt disagree on $field" >&2; exit 1; }
done
rm $APP_R
# core still reads the lStar index that was dropped above; it gets the index of core's own lStar attribute.
sed -i 's/^\(\s*\)public static int ColorStateListItem_lStar = \(.*\)$/&\n\1public static int ColorStateListItem_android_lStar = \2/' \
  $GEN/androidx/core/R.java
echo "android_resource_apk=$PWD/$T/app.ap_" > $T/test-classes/com/android/tools/test_config.properties
