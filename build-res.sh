#!/usr/bin/env bash
# Called by Maven in generate-sources: unpacks each AAR's classes into target/classes, packages the
# app's and the AARs' resources with Debian's aapt into target/app.ap_, generates the libraries' R
# classes, and tells Robolectric where the manifest and resources are.
set -euo pipefail
T=target G=target/generated-sources/r X=target/aar-x
rm -rf "$G" "$X"
mkdir -p "$G" "$X" target/classes/com/android/tools
res=() pkgs=()
for aar in "$T"/aar/*.aar; do
  d="$X/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
  for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d target/classes; done
  if [ -d "$d/res" ]; then
    # aapt1 reads neither <id name="x"/> nor android:lStar (newer than its framework).
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"[^/]*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$G" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -F "$T/app.ap_"
# The app's own R.java is committed with the same ids (res/values/public.xml pins them).
rm "$G/com/daldaza/board2widget/R.java"
cat > target/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.daldaza.board2widget
PROPS
