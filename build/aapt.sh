#!/bin/bash
# Builds the Android resources with Debian's aapt: com.lannetro.lightbike2.R and com.garbevan.R, and the
# resource package that Robolectric reads (named in com/android/tools/test_config.properties).
set -e
FRAMEWORK=$1
TOP=$(pwd)
OUT=target
mkdir -p "$OUT/generated-sources/r" "$OUT/test-classes/com/android/tools"
# The bundled web UI, raw pn_default_ui_theme_garbevan: the pages of src/main/webui under one top folder,
# file entries only, with the theme's manifest of path?md5 lines.
UI=$OUT/webui/pn_default_ui_theme_garbevan
rm -rf "$OUT/webui" && mkdir -p "$UI/manifests" "$OUT/webui/res/raw" && cp -r src/main/webui/. "$UI"
(cd "$UI" && find . -type f ! -path './manifests/*' | sed 's|^\./||' | sort | while read -r f; do
	echo "$f?$(md5sum < "$f" | cut -c1-32)"; done) > "$UI/manifests/theme1.manifest"
(cd "$OUT/webui" && zip -q -r -D -X res/raw/pn_default_ui_theme_garbevan.zip pn_default_ui_theme_garbevan)
aapt package -f -m -J "$OUT/generated-sources/r" -M AndroidManifest.xml -S res -S "$OUT/webui/res" --auto-add-overlay \
	-A assets -I "$FRAMEWORK" --extra-packages com.garbevan -F "$OUT/resources.ap_"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$TOP/AndroidManifest.xml
android_merged_resources=$TOP/res
android_merged_assets=$TOP/assets
android_resource_apk=$TOP/$OUT/resources.ap_
android_custom_package=com.lannetro.lightbike2
PROPS
