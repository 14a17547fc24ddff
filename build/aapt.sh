#!/usr/bin/env bash
# Links the app's resources with those of its AARs (Debian's aapt), writes R for the app and
# each library package, puts the AARs' classes on the class path (target/classes) and tells
# Robolectric where the manifest, resources and assets are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes/com/android/tools"
res=(-S src/main/res)
pkgs=()
for a in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$a" .aar)"
  mkdir -p "$d"
  (cd "$d" && jar xf "$OLDPWD/$a")
  [ -f "$d/classes.jar" ] && (cd "$T/classes" && jar xf "$OLDPWD/$d/classes.jar" && rm -rf META-INF)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 10 reads ids only in their <item type="id"> form
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"
top=$(pwd)
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_resources=$top/src/main/res
android_merged_assets=$top/src/main/assets
android_resource_apk=$top/$T/resources.ap_
android_custom_package=com.ZenneZo.thumbnailmaker
PROPS
