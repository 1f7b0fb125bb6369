#!/usr/bin/env bash
# Runs in Maven's generate-sources phase, after maven-dependency-plugin:copy-dependencies has copied
# every AAR to target/aar-files/main/ (compile+runtime scope) and target/aar-files/test/ (test-only scope).
#   0. unzips each AAR to target/aars/{main,test}/<groupId.artifactId-version>/;
#   1. puts each AAR's classes.jar and libs/*.jar on the class path by unzipping them into
#      target/classes (main AARs) or target/test-classes (test-only AARs);
#   2. compiles app res + every AAR's res with aapt2 and links them into one resource APK;
#   3. writes R.java for the app package (final ids, so switch/case on R.id.x compiles) and, for every
#      AAR package, a tiny R whose nested classes extend the app's (the JVM resolves
#      com.lib.R$id.x to the inherited field, so library bytecode sees the app's ids);
#   4. merges assets (AARs first, app last) into target/aapt/assets.
# Usage: android-resources.sh <project basedir> <project build dir>
set -euo pipefail

BASE=$1
TARGET=$2
AAPT2=${AAPT2:-aapt2}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
OUT=$TARGET/aapt
GEN=$TARGET/generated-sources/r

rm -rf "$OUT" "$GEN" "$TARGET/aars"
mkdir -p "$OUT/flat" "$OUT/assets" "$GEN" "$TARGET/classes" "$TARGET/test-classes"
shopt -s nullglob

# 0. unzip the AARs
for scope in main test; do
  for aar in "$TARGET/aar-files/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    mkdir -p "$TARGET/aars/$scope/$name"
    unzip -qqo "$aar" -d "$TARGET/aars/$scope/$name"
  done
done

# 1. library classes
unpack_classes() { # $1 = aar dir, $2 = destination class dir
  local jar
  for jar in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$jar" ] || continue
    if unzip -Z1 "$jar" | grep -q '^META-INF/'; then
      unzip -qqo "$jar" -x 'META-INF/*' -d "$2"   # manifests, *.version, kotlin_module files
    else
      unzip -qqo "$jar" -d "$2"
    fi
  done
}
main_aars=("$TARGET"/aars/main/*/)
test_aars=("$TARGET"/aars/test/*/)
for d in "${main_aars[@]}"; do unpack_classes "$d" "$TARGET/classes"; done
for d in "${test_aars[@]}"; do unpack_classes "$d" "$TARGET/test-classes"; done

# 2. compile resources, one zip of .flat files per AAR
overlays=()
packages=()
for d in "${main_aars[@]}" "${test_aars[@]}"; do
  name=$(basename "$d")
  pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    "$AAPT2" compile --dir "$d/res" -o "$OUT/flat/$name.zip"
    overlays+=(-R "$OUT/flat/$name.zip")
  fi
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$OUT/assets/"; fi
done
if [ -d "$BASE/src/main/assets" ]; then cp -r "$BASE/src/main/assets/." "$OUT/assets/"; fi
"$AAPT2" compile --dir "$BASE/src/main/res" -o "$OUT/flat/app.zip"

app_pkg=$(tr '\n' ' ' < "$BASE/src/main/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')

# 3. link: libraries as overlays, the app last so that it wins; assets go into the APK too
#    (with binary resources Robolectric reads assets from the resource APK)
"$AAPT2" link -o "$OUT/resources.ap_" \
  -I "$FRAMEWORK" \
  --manifest "$BASE/src/main/AndroidManifest.xml" \
  -A "$OUT/assets" \
  --auto-add-overlay \
  "${overlays[@]}" -R "$OUT/flat/app.zip" \
  --java "$GEN" \
  --output-text-symbols "$OUT/R.txt"

# 3b. the app's nested R classes become non-final (their fields stay static final constants);
#     each library package gets an R that only inherits them (--extra-packages would copy the
#     whole table into every package: ~1.7 MB of source each)
app_r="$GEN/${app_pkg//.//}/R.java"
sed -i 's/^  public static final class \([A-Za-z_]*\) {/  public static class \1 {/' "$app_r"
types=$(sed -n 's/^  public static class \([A-Za-z_]*\) {.*/\1/p' "$app_r")
for pkg in $(printf '%s\n' "${packages[@]}" | grep -vx "$app_pkg" | sort -u); do
  mkdir -p "$GEN/${pkg//.//}"
  {
    echo "package $pkg;"
    echo "public final class R {"
    echo "  private R() {}"
    for t in $types; do echo "  public static final class $t extends $app_pkg.R.$t {}"; done
    echo "}"
  } > "$GEN/${pkg//.//}/R.java"
done
cp "$BASE/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml"
echo "android-resources: ${#main_aars[@]} main AARs, ${#test_aars[@]} test AARs, $(printf '%s\n' "${packages[@]}" | sort -u | wc -l) library R packages -> $OUT/resources.ap_"
