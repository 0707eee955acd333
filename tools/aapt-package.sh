#!/usr/bin/env bash
# Compiles app + library resources with Debian's aapt (v1) in ONE resource table, so that
#   * target/aapt/resources.ap_      : resource apk Robolectric loads (binary resources mode)
#   * target/generated-sources/aapt  : R.java for every library package (same ids as the apk)
#   * target/generated-test-resources/com/android/tools/test_config.properties
# The app's own R (com.syvatix.app) is hand-written in src/main/java; aapt's copy is only used to
# check that res/values/public.xml pins the same ids, then dropped.
# usage: aapt-package.sh <project basedir> <aars.tsv from the AAR bridge> <build dir>
set -euo pipefail
BASE=$1; TSV=$2; OUT=$3
APP_PKG=com.syvatix.app
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: run tools/install-system-deps.sh" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: run tools/install-system-deps.sh" >&2; exit 1; }

GEN=$OUT/generated-sources/aapt
WORK=$OUT/aapt
CFG=$OUT/generated-test-resources/com/android/tools
rm -rf "$GEN" "$WORK"; mkdir -p "$GEN" "$WORK/rgen" "$WORK/lib-res" "$CFG"

res_args=(-S "$BASE/src/main/res")       # first -S wins over later ones
pkgs=()
while IFS=$'\t' read -r pkg res needsR coord; do
  [ -n "$pkg" ] && [ "$pkg" != "-" ] || continue
  if [ "$res" != "-" ]; then
    d=$WORK/lib-res/${coord//:/_}
    cp -r "$res" "$d"
    res_args+=(-S "$d")
  fi
  if [ "$needsR" = "true" ] && [ "$pkg" != "$APP_PKG" ]; then pkgs+=("$pkg"); fi
done < "$TSV"

# aapt v1 + API-29 framework-res vs. newer AARs: android:lStar (API 31) is unknown to the
# framework table -> "ERROR: In <declare-styleable> ColorStateListItem, unable to find attribute android:lStar".
# Drop just those references (only ColorStateListItem styleable in androidx.core uses it).
grep -rl 'android:lStar' "$WORK/lib-res" 2>/dev/null | while read -r f; do
  sed -i -e '/<attr name="android:lStar"[^>]*\/>/d' -e '/<item name="android:lStar">[^<]*<\/item>/d' "$f"
done
# aapt2-only shorthand <id name="x"/> ("Found tag id where item is expected") -> aapt1 form
grep -rl '<id ' "$WORK/lib-res" --include='*.xml' 2>/dev/null | while read -r f; do
  sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$f"
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$FRAMEWORK" -J "$WORK/rgen" -F "$WORK/resources.ap_" \
  --extra-packages "$extra" --min-sdk-version 24 --target-sdk-version 34 > "$WORK/aapt.log" 2>&1 \
  || { cat "$WORK/aapt.log" >&2; exit 1; }

# check the hand-written app R against aapt's table
app_r_gen=$WORK/rgen/${APP_PKG//.//}/R.java
app_r_src=$BASE/src/main/java/${APP_PKG//.//}/R.java
fields() { # -> "type name value" lines of int fields
  awk '/class [a-z_]+ *\{/ { match($0, /class [a-z_]+/); t = substr($0, RSTART + 6, RLENGTH - 6) }
       /static( final)? int [A-Za-z0-9_]+ *= *0x/ { l = $0; sub(/.*static( final)? int /, "", l); gsub(/[ ;]/, "", l); split(l, kv, "="); print t, kv[1], tolower(kv[2]) }' "$1"
}
fields "$app_r_gen" | sort > "$WORK/app-r.aapt"
fields "$app_r_src" | sort > "$WORK/app-r.src"
missing=$(comm -23 "$WORK/app-r.src" "$WORK/app-r.aapt" || true)
if [ -n "$missing" ]; then
  echo "aapt resource ids disagree with $app_r_src (fix res/values/public.xml):" >&2
  while read -r t n v; do echo "  R.$t.$n = $v, aapt: $(grep "^$t $n " "$WORK/app-r.aapt" | cut -d' ' -f3)" >&2; done <<< "$missing"
  exit 1
fi

# library R classes -> generated sources (everything except the app package)
(cd "$WORK/rgen" && find . -name R.java ! -path "./${APP_PKG//.//}/R.java" -exec cp --parents {} "$GEN/" \;)
# androidx.core's compiled code reads R.styleable.ColorStateListItem_android_lStar (dropped above);
# alias it to the app-namespace lStar index so that code path links instead of NoSuchFieldError
grep -rlE 'ColorStateListItem_lStar ?=' "$GEN" | while read -r f; do
  grep -q 'ColorStateListItem_android_lStar' "$f" ||
    sed -i -E 's#^([[:space:]]*)public static int ColorStateListItem_lStar ?= ?([0-9]+);#&\n\1public static int ColorStateListItem_android_lStar = \2;#' "$f"
done

cat > "$CFG/test_config.properties" <<EOF
android_resource_apk=$WORK/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=$APP_PKG
EOF
echo "aapt: $(ls "$GEN" -R | grep -c '^R.java$') library R classes, apk $(du -k "$WORK/resources.ap_" | cut -f1) KiB"
