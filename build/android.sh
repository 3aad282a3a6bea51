#!/usr/bin/env bash
# Does the Android part of the build that Maven cannot: unpacks the AARs that pom.xml lists
# (classes.jar and libs/*.jar onto the class path: main AARs into target/classes, test-only ones
# into target/test-classes), links the app's resources with theirs through Debian's aapt into the
# R classes and a resources apk (with the assets), and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
main=$(tr ':' '\n' < $t/aar/main.txt)
res=() pkgs=()
for aar in $(tr ':' '\n' < $t/aar/all.txt); do
  d=$t/aar/unpacked${aar%.aar}   # its group/artifact path: two AARs share a file name
  rm -rf "$d" && mkdir -p "$d" && unzip -q "$aar" -d "$d"
  out=$t/test-classes
  grep -qxF "$aar" <<< "$main" && out=$t/classes
  mkdir -p $out
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    # -n: the first AAR on the list wins where two hold the same classes
    [ -f "$jar" ] && unzip -q -n "$jar" -d $out
  done
  [ $out = $t/classes ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  pkgs+=("$pkg")
  # these two clash with androidx.core's attributes: their packages get R, their res is left out
  case $pkg in android.support.compat|android.arch.lifecycle) continue;; esac
  if [ -d "$d/res" ]; then
    # aapt v1 reads no <id name="x"/> in values
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$d/res")
  fi
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.caldenex.mall.ctfhoko
PROPS
