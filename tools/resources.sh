#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts each unpacked aar's classes on the class path,
# compiles the app's and the libraries' res with Debian's aapt into the R classes and a resource
# apk, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
aars=$out/aars
mkdir -p $out/classes $out/generated-sources/r $out/test-classes/com/android/tools
for file in $aars/*.aar; do
  rm -rf "${file%.aar}" && unzip -qo "$file" -d "${file%.aar}"
done

# Debian's aapt refuses a format on a library's redefinition of an android: attribute, and reads
# ids only as <item type="id">.
sed -i -E 's/<attr format="[^"]*" (name="android:[^"]*")/<attr \1/g' $aars/constraintlayout/res/values/values.xml
sed -i -E 's/<id name="([^"]*)"\/>/<item type="id" name="\1"\/>/g' $aars/*/res/values/values.xml

resdirs=(-S src/main/res)
packages=(com.zenrorel.main app.rating)
for aar in $aars/*/; do
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $out/classes
  done
  if [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ]; then
    resdirs+=(-S "${aar}res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)")
  fi
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${resdirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J $out/generated-sources/r -F $out/resources.ap_

cat > $out/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.zenrorel
PROPERTIES
