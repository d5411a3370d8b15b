#!/usr/bin/env bash
# Unpacks the AndroidX / Material / Play services AARs that maven-dependency-plugin copied to
# target/aars, puts their classes on the class path and builds R and the resource apk with
# Debian's aapt (app res first, then each library's res).
# Usage: resources.sh <target dir>
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
out=$target/aar
mkdir -p "$out" "$target/classes" "$target/test-classes"

# app.ui.resources holds id tables read from an R of its own package
extra=()
resdirs=()
for aar in "$aars"/*/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/$name
  case "$name" in monitor-*|espresso-idling-resource-*) classes=$target/test-classes ;; *) classes=$target/classes ;; esac
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      # aapt2-only syntax that Debian's aapt (v1) does not read
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
        -e 's#<attr\s+format="[^"]*"\s+(name="android:)#<attr \1#g' {} +
      find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
    touch "$dir/.done"
  fi
  if [ ! -f "$classes/.$name" ]; then
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$classes" 2>/dev/null
    done
    touch "$classes/.$name"
  fi
  [ "$classes" = "$target/classes" ] || continue
  [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

manifest=$base/src/main/AndroidManifest.xml
rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${extra[*]}"):app.ui.resources" \
  -S "$base/src/main/res" "${resdirs[@]}"

# Robolectric finds the app through this class-path resource
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
EOF
