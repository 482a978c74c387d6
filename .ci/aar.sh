#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs' classes, makes R with aapt from the
# app's and the AARs' resources, and tells Robolectric where the manifest, resources and assets are.
set -euo pipefail
cd "$(dirname "$0")/.."
fw="$1"
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/aar-res
res=(-S src/main/res)
pkgs=()
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dest=$t/classes
  case "$name" in monitor-*|espresso-*) dest=$t/test-classes ;; esac
  unzip -p "$aar" classes.jar > $t/aar-res/"$name".jar
  unzip -qo $t/aar-res/"$name".jar -d $dest -x 'META-INF/*'
  if [ -n "$(unzip -Z1 "$aar" 'res/*' 2>/dev/null)" ]; then
    rm -rf $t/aar-res/"$name" && unzip -qo "$aar" 'res/*' AndroidManifest.xml -d $t/aar-res/"$name"
    res+=(-S $t/aar-res/"$name"/res)
    pkgs+=("$(grep -o 'package="[^"]*"' $t/aar-res/"$name"/AndroidManifest.xml | cut -d'"' -f2)")
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]:-}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} -J $t/generated-sources/r \
  -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" -I "$fw" -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.briravio.bangalex.erangel44
PROPS
