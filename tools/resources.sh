#!/bin/bash
# Unpacks the AARs that Maven resolved (target/aars.txt), puts their classes in target/aar-classes,
# and runs Debian's aapt over src/main/res and the AARs' res: R for the app (target/generated-sources/r),
# R for the library packages whose classes use one (target/generated-sources/r-lib), the resource
# package target/resources.ap_, and the config through which Robolectric finds them.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aar $t/aar-classes $t/generated-sources/r $t/generated-sources/r-lib $t/robolectric-config/com/android/tools
res=(-S src/main/res)
packages=()
for aar in $(tr ':' ' ' < $t/aars.txt); do
    name=$(echo "$aar" | sed 's#.*/repository/##; s#/#_#g')
    dir=$t/aar/$name
    if [ ! -f "$dir/AndroidManifest.xml" ]; then
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/aar-classes; fi
        done
    fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ -f "$dir/classes.jar" ] && [ "$(unzip -p "$dir/classes.jar" | grep -ac "${package//.//}/R\\$")" != 0 ]; then
        packages+=("$package")
    fi
done
assets=src/main/assets
if [ ! -d $assets ]; then assets=$t/assets; mkdir -p $assets; fi
rm -rf $t/generated-sources/r/* $t/generated-sources/r-lib/*
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
    -A $assets -J $t/generated-sources/r ${extra:+--extra-packages $extra} -F $t/resources.ap_
for package in "${packages[@]}"; do
    path=${package//.//}
    mkdir -p $t/generated-sources/r-lib/$path
    mv $t/generated-sources/r/$path/R.java $t/generated-sources/r-lib/$path/R.java
done
cat > $t/robolectric-config/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$assets
android_custom_package=com.ixteria.agenda
PROPS
