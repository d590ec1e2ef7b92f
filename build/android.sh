#!/bin/bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# merges each AAR's classes.jar into the class path, makes R for the app and the AARs with
# Debian's aapt, writes Robolectric's test_config.properties and stages the sources to compile
# (src/main/java less the files listed in build/excluded.txt, plus stubs/).
set -e
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
aars=$target/aars
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$aars/x"

res_args=()
packages=()
for aar in "$aars"/main/*.aar "$aars"/test/*.aar; do
  name=$(basename "$aar" .aar)
  case $aar in */test/*) [ -e "$aars/main/$name.aar" ] && continue; classes=$target/test-classes ;; *) classes=$target/classes ;; esac
  dir=$aars/x/$name
  if ! cmp -s "$aar" "$dir/.done"; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -s "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*' || [ $? = 11 ]; fi
    cp "$aar" "$dir/.done"
  fi
  case $aar in */test/*) continue ;; esac
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

gen=$target/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" --extra-packages "$extra" \
  -J "$gen" -F "$target/resources.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=ru.landaria.player
PROPS

src=$target/sources
rm -rf "$src"; mkdir -p "$src"
cp -r "$base/src/main/java/." "$src/"
[ -d "$base/stubs" ] && cp -r "$base/stubs/." "$src/"
grep -v '^\s*\(#\|$\)' "$base/build/excluded.txt" | while read -r f; do rm -f "$src/$f"; done
cp -r "$gen/." "$src/"
