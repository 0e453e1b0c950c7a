#!/usr/bin/env bash
# The build's one script. It unpacks the AARs that Maven copied to target/aar (and the tests' to
# target/test-aar), puts their classes on the class path (target/classes, target/test-classes),
# links the app's and the AARs' resources with aapt into R sources and target/resources.ap_, and
# points Robolectric at them through com/android/tools/test_config.properties. It also packages the
# sample apps in src/test/apks as APKs for the tests.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
gen=$target/generated-sources/r
config=$target/test-classes/com/android/tools
mkdir -p "$gen" "$target/classes" "$config"
res=() pkgs=()
for file in "$target"/aar/*.aar "$target"/test-aar/*.aar; do
  [ -f "$file" ] || continue
  aar=${file%.aar}/
  classes=$target/classes
  case $file in "$target"/test-aar/*) classes=$target/test-classes ;; esac
  rm -rf "$aar" && mkdir -p "$aar" && (cd "$aar" && jar xf "$file")
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    if [ -f "$jar" ]; then (cd "$classes" && jar xf "$jar"); fi
  done
  if [ -d "$aar"res ]; then res+=(-S "$aar"res); fi
  pkgs+=("$(grep -o 'package="[^"]*"' "$aar"AndroidManifest.xml | head -n 1 | cut -d '"' -f 2)")
done
aapt package -f -m -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res[@]}" --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=us.renmeto.appbackup
PROPS
mkdir -p "$target/test-classes/apks"
for app in "$base"/src/test/apks/*/; do
  aapt package -f -M "$app"AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/test-classes/apks/$(basename "$app").apk"
done
