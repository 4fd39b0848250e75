#!/usr/bin/env bash
# generate-sources step of pom.xml: unpacks the AARs' classes for kotlinc and surefire, and links
# every resource with aapt2 into the R classes and the resource table that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

mkdir -p $T/classes $T/test-classes $T/aar $T/res $T/generated-sources/r
links=() packages=()
for aar in $T/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  dest=$T/test-classes
  [ -f "$T/aars/main/$name.aar" ] && dest=$T/classes
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    # Debian's framework-res.apk is API 29 and does not know android:lStar (API 31).
    [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i '/android:lStar/d' {} +
    [ -d "$dir/res" ] && aapt2 compile --dir "$dir/res" -o "$T/res/$name.zip"
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest"
  [ -f "$T/res/$name.zip" ] && links+=(-R "$T/res/$name.zip")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

aapt2 compile --dir src/main/res -o $T/res/app.zip
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I $FRAMEWORK --manifest src/main/AndroidManifest.xml "${links[@]}" -R $T/res/app.zip \
  --auto-add-overlay --java $T/generated-sources/r --extra-packages "$extra" -o $T/app.ap_
# The committed src/main/java/com/quaravik/app/R.java stands for the app's own R.
rm -f $T/generated-sources/r/com/quaravik/app/R.java

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.quaravik.app
PROPS
