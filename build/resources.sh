#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources): unpacks the aars that copy-dependencies
# left in target/aar, puts their classes on the class path, packs the app's manifest, res and
# assets with every aar's res through aapt v1, and writes the R classes and Robolectric's config.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
rdir=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$rdir"
res=() packages=()
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "../$(basename "$aar")")
    (cd "$target/classes" && jar xf "../aar/$(basename "$dir")/classes.jar")
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets --extra-packages "$extra" -I "$framework" -F "$target/resources.ap_" -J "$rdir"
# uni/UNI1CD26CALIVE/R.java is kept by hand; public.xml gives its ids the same values.
rm -f "$rdir/uni/UNI1CD26CALIVE/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=uni.UNI1CD26CALIVE
PROPS
