#!/bin/bash
# Run by Maven in generate-sources (pom.xml), after it has copied the AARs into target/aar: puts
# each AAR's classes on the class path (target/classes), has Debian's aapt build R
# (target/generated-sources/r) and the resources apk from the app's and the AARs' res, and names
# them for Robolectric in com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
root=$PWD
cd target
rm -rf aar-unpacked generated-sources/r
mkdir -p aar-unpacked generated-sources/r classes test-classes/com/android/tools

res=(-S "$root/src/main/res")
packages=()
for aar in aar/*.aar; do
    dir=aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d classes; fi
    done
    [ -s "$dir/R.txt" ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    [ -d "$dir/res" ] || continue
    # aapt 1 reads an id only as <item type="id">.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
done

# Debian's framework-res is API 29 and lacks android:lStar (API 31), which androidx.core's
# ColorStateListItem names: it is left out there, and R's field for it points at core's own lStar.
sed -i '/<attr name="android:lStar"\/>/d' aar-unpacked/core-*/res/values/values.xml

aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J generated-sources/r -F resources.apk

sed -i 's/^\(\s*public static final int ColorStateListItem_\)lStar = \([0-9]*\);/&\n\1android_lStar = \2;/' \
    generated-sources/r/androidx/core/R.java

cat > test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_resource_apk=$PWD/resources.apk
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.jalvevan.poisharing.official
PROPERTIES
