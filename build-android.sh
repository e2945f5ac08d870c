#!/bin/bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after copy-dependencies
# has put the AARs into target/aars/{main,test}.  Does what the Android Gradle plugin
# would: unpacks AARs, puts their classes.jar on the class path (by unzipping into
# target/classes or target/test-classes), runs aapt over app + AAR res to get R.java for
# the app and every library package, and packages a resource apk for Robolectric.
# Usage: build-android.sh <project basedir> <build directory>
set -euo pipefail
BASE=${1:-.}
T=${2:-$BASE/target}
PKG=mp.format.video.converter.pro
FW=/usr/share/android-framework-res/framework-res.apk
AAPT=${AAPT:-aapt}

command -v "$AAPT" >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

res_args=()   # -S dirs: app first (highest priority), then libraries
pkgs=()
for scope in main test; do
  dest="$T/classes"; [ "$scope" = test ] && dest="$T/test-classes"
  for f in "$T/aars/$scope"/*.aar; do
    [ -e "$f" ] || continue
    d="$T/aar/$(basename "$f" .aar)"
    unzip -qo "$f" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$dest"; fi
    for j in "$d"/libs/*.jar; do if [ -e "$j" ]; then unzip -qo "$j" -d "$dest"; fi; done
    [ "$scope" = main ] || continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # resources for API 30+ refer to framework symbols missing from the API-29 framework-res.apk
      find "$d/res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
      # aapt2-only syntax that aapt 1 rejects: <id name=".."/> and a format on android: attrs
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
        -e 's#<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>#<item format="fraction" name="\1" type="dimen">\2</item>#g' {} +
      # aapt 1 needs @+id for a forward reference to an id (aapt2 does not)
      find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
      res_args+=(-S "$d/res")
      # only a library with resources refers to its own R class
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done

extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$FW" \
  -J "$T/generated-sources/r" \
  --custom-package "$PKG" --extra-packages "$extra:com.mopub.mobileads.base" \
  -F "$T/resources.ap_"
echo "aapt: R for $PKG + ${#pkgs[@]} library packages, apk $T/resources.ap_"
