#!/usr/bin/env bash
# Called by the pom (generate-sources): unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their
# classes on the class path (target/classes), and links their resources and the app's into one table with an R for the
# app and for every library package (aapt2, Debian's framework-res.apk). Also writes Robolectric's test_config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
for tool in aapt2 unzip; do
    command -v $tool >/dev/null || { echo "missing $tool: apt-get install aapt android-framework-res unzip"; exit 1; }
done
[ -f $FW ] || { echo "missing $FW: apt-get install android-framework-res"; exit 1; }
mkdir -p $T/aar-x $T/classes $T/res/flat $T/generated-sources/r $T/test-classes

# AARs: support libraries first, so androidx wins where both hold a class.
aars=$(ls $T/aar/com.android.support.*.aar 2>/dev/null; ls $T/aar/*.aar | grep -v '/com\.android\.support\.')
for aar in $aars; do
    name=$(basename "$aar" .aar)
    dir=$T/aar-x/$name
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' -d $T/classes
        done
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            aapt2 compile --dir "$dir/res" -o $T/res/flat/$name.zip
        fi
    fi
done

# android:attr/lStar (API 31) is used by androidx.core but missing from framework-res (API 29): a one-attribute supplement.
if [ ! -f $T/res/lstar.apk ]; then
    mkdir -p $T/res/lstar/res/values
    echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $T/res/lstar/AndroidManifest.xml
    cat > $T/res/lstar/res/values/attrs.xml <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
    aapt2 compile --dir $T/res/lstar/res -o $T/res/lstar.zip
    aapt2 link -o $T/res/lstar.apk --manifest $T/res/lstar/AndroidManifest.xml $T/res/lstar.zip
fi

rm -f $T/res/app.zip
[ -d src/main/res ] && aapt2 compile --dir src/main/res -o $T/res/app.zip

args=(-o $T/res/resources.ap_ -I $FW -I $T/res/lstar.apk --manifest src/main/AndroidManifest.xml
      --auto-add-overlay --java $T/generated-sources/r --no-version-vectors)
for f in $(ls $T/res/flat/com.android.support.*.zip 2>/dev/null; ls $T/res/flat/*.zip | grep -v '/com\.android\.support\.'); do
    args+=(-R "$f")
done
[ -f $T/res/app.zip ] && args+=(-R $T/res/app.zip)
[ -d src/main/assets ] && args+=(-A src/main/assets)
for dir in $T/aar-x/*/; do
    [ -d "$dir/assets" ] && args+=(-A "$dir/assets")
    if [ -s "$dir/R.txt" ]; then
        args+=(--extra-packages "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt2 link "${args[@]}"

mkdir -p $T/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/res/resources.ap_" \
    > $T/test-classes/com/android/tools/test_config.properties
