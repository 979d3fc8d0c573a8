#!/bin/bash
# Unpacks the AARs that Maven copied (classes into the class folders) and runs Debian's aapt
# over the app's res and each AAR's res: R for every package, and target/resources.ap_ for Robolectric.
set -e
base=$1; target=$2; framework=$3
res=(); pkgs=()
unpack() {  # aar folder, classes folder
  for aar in "$target/$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="${aar%.aar}"
    rm -rf "$dir"; mkdir -p "$dir" "$target/$2"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/$2" -x 'META-INF/*'
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      [ -f "$dir/res/values/values.xml" ] && \
        sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' "$dir/res/values/values.xml"
      res+=(-S "$dir/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
}
unpack aars classes
unpack test-aars test-classes
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}"):com.zalnerio.scanpet
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" $([ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets") -S "$base/src/main/res" "${res[@]}" \
-I "$framework" --extra-packages "$extra" -F "$target/resources.ap_"
echo "R generated for: $(cd "$target/generated-sources/r" && find . -name R.java | sed 's#^\./##; s#/R.java$##; s#/#.#g' | grep zalnerio | sort | tr '\n' ' ')"
