#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar, puts their classes on the class path
# (target/classes, or target/test-classes for androidx.test), and builds R and the resource
# package with Debian's aapt. Robolectric finds the package through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
t=$root/target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"

res_dirs=()
packages=()
for scope in main test; do
  [ -d "$t/aar/$scope" ] || continue
  dest=$t/classes
  [ "$scope" = test ] && dest=$t/test-classes
  while IFS= read -r aar; do
    rel=${aar#"$t/aar/$scope/"}
    x=$t/aar-x/$scope/${rel%.aar}
    mkdir -p "$x"
    unzip -qo "$aar" -d "$x"
    for jar in "$x/classes.jar" "$x"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -qo "$jar" -x 'META-INF/*' -d "$dest" || [ $? -eq 11 ]; }
    done
    [ "$scope" = main ] || continue
    manifest=$x/AndroidManifest.xml
    [ -f "$manifest" ] || manifest=$x/aapt/AndroidManifest.xml
    if [ -f "$manifest" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)
      [ -n "$pkg" ] && packages+=("$pkg")
    fi
    # androidx AARs repeat the support library's resources in a form aapt v1 refuses.
    case "$rel" in androidx/*) continue ;; esac
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      res_dirs+=(-S "$x/res")
    fi
  done < <(find "$t/aar/$scope" -name '*.aar' | sort)
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res_dirs[@]}" \
  --extra-packages "$extra" \
  -J "$t/generated-sources/r" \
  -F "$t/resources.ap_"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.elvitra.wallspy
CONF
