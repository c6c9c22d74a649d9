#!/bin/bash
# Builds the Android resources with Debian's aapt: com.lannetro.lightbike2.R and com.garbevan.R, and the
# resource package that Robolectric reads (named in com/android/tools/test_config.properties).
set -e
FRAMEWORK=$1
TOP=$(pwd)
OUT=target
mkdir -p "$OUT/generated-sources/r" "$OUT/test-classes/com/android/tools"
aapt package -f -m -J "$OUT/generated-sources/r" -M AndroidManifest.xml -S res -A assets \
	-I "$FRAMEWORK" --extra-packages com.garbevan -F "$OUT/resources.ap_"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$TOP/AndroidManifest.xml
android_merged_resources=$TOP/res
android_merged_assets=$TOP/assets
android_resource_apk=$TOP/$OUT/resources.ap_
android_custom_package=com.lannetro.lightbike2
PROPS
