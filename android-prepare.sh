#!/usr/bin/env bash
# Does the Android steps Maven cannot do by itself. Run by exec-maven-plugin in
# generate-sources, after maven-dependency-plugin has copied the AARs to
#   target/aar/main/*.aar  (compile+runtime scope: the app's libraries)
#   target/aar/all/*.aar   (all scopes: also test-only AARs such as androidx.test:monitor)
# It
#   1. unpacks every AAR; classes.jar (+ libs/*.jar) go into target/classes (main AARs)
#      or target/test-classes (test-only AARs), so they are on the compile/test class path;
#   2. runs aapt once over the app's res/ and every main AAR's res/, writing R.java for
#      the app package and (--extra-packages) for each library package, plus a resources
#      apk (.ap_) with the assets, which Robolectric loads;
#   3. writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
BASE=$(pwd)
T=target
APP_PACKAGE=com.sylanix.apps.tamil.leaders
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

command -v aapt  >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip missing: apt-get install unzip" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ]     || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$T/aar/exploded" "$T/generated-sources/r"
mkdir -p "$T/aar/exploded" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

res_args=()
packages=()
shopt -s nullglob
for aar in "$T"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/exploded/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$T/aar/main/$name.aar" ]; then dest="$T/classes"; else dest="$T/test-classes"; fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
  [ "$dest" = "$T/classes" ] || continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 does not know the <id name="x"/> shorthand (lifecycle 2.3 / savedstate 1.1 use it).
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
assets_args=()
[ -d src/main/assets ] && assets_args=(-A src/main/assets)
# First -S wins on conflicts, so the app's res comes first. Assets go into the .ap_:
# in Robolectric's (default) binary resource mode android_merged_assets is not used.
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" \
  "${assets_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$T/generated-sources/r" \
  --extra-packages "$extra" \
  -F "$T/resources.ap_"

# Only android_resource_apk is needed (its binary manifest and assets are used);
# the other keys were not needed in tests here but are harmless.
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$BASE/src/main/assets
android_resource_apk=$BASE/$T/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
echo "android-prepare: ${#packages[@]} library packages, $(( ${#res_args[@]} / 2 )) with res/; R.java in $T/generated-sources/r; $T/resources.ap_"
