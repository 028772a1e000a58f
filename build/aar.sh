#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, and aapt
# makes R (package app and each AAR's package) and the resource APK that Robolectric loads.
set -euo pipefail
base=$1; target=$2
mkdir -p "$target/classes" "$target/r-src" "$target/test-classes/com/android/tools"
res=(); pkgs=()
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*'; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id --custom-package app \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$target/r-src" -F "$target/resources.ap_"
javac -nowarn -d "$target/classes" $(find "$target/r-src" -name '*.java')
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
PROPS
