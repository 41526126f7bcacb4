#!/usr/bin/env bash
# Build step run by Maven (process-sources): unpacks the AARs that Maven copied to target/aar, puts
# their classes in target/classes, and links the resources of the app, Capacitor and every AAR in one
# aapt run: target/gen gets the library R classes, target/app.ap_ the resources, target/assets the assets.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
out=target; rm -rf $out/aar-x $out/gen $out/assets; mkdir -p $out/aar-x $out/gen $out/classes $out/assets
res=(-S src/main/res -S $cap/res); packages=()
for aar in $out/aar/*.aar; do
    dir=$out/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out/classes
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
        # aapt v1 knows no <id> element in values files
        [ -d "$dir/res" ] && find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} + && res+=(-S "$dir/res")
    fi
done
cp -r src/main/assets/. $cap/assets/. $out/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $out/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $out/gen -F $out/app.ap_ \
    --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")"
