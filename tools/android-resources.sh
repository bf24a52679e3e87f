#!/usr/bin/env bash
# Puts the unpacked AARs' classes on the class path (target/classes) and packages the app's
# resources, manifest and assets with Debian's aapt, together with the AARs' resources.
# Writes the library R classes to target/generated-sources/r; the app's own R.java stays as given
# (res/values/public.xml pins its ids).
set -euo pipefail
target="$1"
framework="$2"
base="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes"

# The font "inter" that the styles and UiKit name is a copy of a font this machine has
# (Debian's fonts-dejavu-core), made here so that no font file is kept in the sources.
mkdir -p "$target/font-res/font"
cp /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf "$target/font-res/font/inter.ttf"

for file in "$target"/aar-files/*.aar; do
    dir="$target/aars/$(basename "$file" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && unzip -qo "$file" classes.jar 'res/*' AndroidManifest.xml 2>/dev/null || true)
    # Debian's aapt reads <item type="id"> but not the newer <id> tag.
    if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        # android:lStar (API 31) is not in Debian's framework-res: the library's own lStar stands
        # for it (see the R fix below).
        find "$dir/res" -name '*.xml' -exec sed -i -E '/<attr name="android:lStar"\/>/d; s/android:lStar="[^"]*"//g' {} +
    fi
done

resdirs=(-S "$target/font-res")
packages=()
for aar in "$target"/aars/*/; do
    if [ -f "$aar/classes.jar" ]; then
        (cd "$target/classes" && unzip -qo "$aar/classes.jar" || true)
    fi
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        resdirs+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets" -0 tflite)
gen="$(mktemp -d)"
aapt package -f --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${resdirs[@]}" \
    "${assets[@]}" \
    -I "$framework" \
    -J "$gen" \
    -F "$target/resources.ap_"
# One R class for each library package, holding the ids of the one packaged table; the app's own
# R.java stays as given.
full="$(find "$gen" -name R.java | head -1)"
sed -i -E 's/^( *)public static final int ColorStateListItem_lStar ?= ?([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar=\2;/' "$full"
rm -rf "$target/generated-sources/r"
for package in $(printf '%s\n' "${packages[@]}" | sort -u); do
    mkdir -p "$target/generated-sources/r/${package//.//}"
    sed "s/^package com\.dorvozo\.app;/package $package;/" "$full" > "$target/generated-sources/r/${package//.//}/R.java"
done
rm -rf "$gen"

cat > "$target/test-classes/com-android-tools-test_config.tmp" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.dorvozo.app
PROPS
mkdir -p "$target/test-classes/com/android/tools"
mv "$target/test-classes/com-android-tools-test_config.tmp" "$target/test-classes/com/android/tools/test_config.properties"
