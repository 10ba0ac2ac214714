#!/usr/bin/env bash
# Run by Maven (antrun) in a module's folder after the AARs were copied to target/aar.
# Puts each AAR's classes on the class path (androidx.test:monitor only beside the tests) and,
# where the module has a manifest, makes R and the resource apk that Robolectric loads.
set -euo pipefail
T=target
mkdir -p "$T/classes" "$T/test-classes"
for a in "$T"/aar/*.aar; do
  [ -f "$a" ] || continue
  rm -rf "${a%.aar}" && unzip -qo "$a" -d "${a%.aar}"
done
for d in "$T"/aar/*/; do
  [ -f "$d/classes.jar" ] || continue
  case "$(basename "$d")" in
    androidx.test.*) out="$T/test-classes" ;;
    *) out="$T/classes" ;;
  esac
  unzip -qo "$d/classes.jar" -d "$out"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
done
[ -f src/main/AndroidManifest.xml ] || exit 0
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
args=(-S src/main/res)
pkgs=()
for d in "$T"/aar/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  [ -d "$d/res" ] && args+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p "$T/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${args[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.tordaro.pandemic
PROPS
