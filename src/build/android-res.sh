#!/usr/bin/env bash
# Runs at generate-sources, after maven-dependency-plugin copied every AAR to
# target/aar-files/{main,test}/ . It unzips each into target/aar/{main,test}/<artifact>/, then
#  1. unzips each AAR's classes.jar (+ libs/*.jar) into target/classes (main) or
#     target/test-classes (test-only AARs), which kotlinc, javac and surefire already see;
#  2. copies each AAR's res/ (dropping attributes API 29's framework-res.apk lacks),
#     runs aapt (aapt1, Debian) once over app res + all library res: resource APK
#     target/app-resources.ap_ and R.java for the app and every library package;
#  3. writes com/android/tools/test_config.properties for Robolectric;
#  4. copies src/main/java less the files listed in src/build/excluded-sources.txt to
#     target/kotlin-src (the compiled sources) and writes BuildConfig.java.
set -euo pipefail
BASEDIR=${1:?basedir}
T=${2:-$BASEDIR/target}
BACKEND_BASE_URL=${3:-}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
COMPILE_SDK=35   # = android-all 15 on the compile class path
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASEDIR/src/main/AndroidManifest.xml" | head -1)

command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$T/aar" "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes" "$T/aar-res" "$T/generated-sources/r"

for scope in main test; do
  for f in "$T/aar-files/$scope"/*.aar; do
    [ -f "$f" ] || continue
    # the test copy holds every AAR: keep only those that main lacks
    [ "$scope" = test ] && [ -f "$T/aar-files/main/$(basename "$f")" ] && continue
    mkdir -p "$T/aar/$scope"
    unzip -qo "$f" -d "$T/aar/$scope/$(basename "$f" .aar)"
  done
done

# like AGP's check: no AAR may need a newer compileSdk than android-all gives
too_new=$(for p in "$T"/aar/*/*/META-INF/com/android/build/gradle/aar-metadata.properties; do
  [ -f "$p" ] || continue
  v=$(sed -n 's/^minCompileSdk=//p' "$p"); [ -n "$v" ] && [ "$v" -gt "$COMPILE_SDK" ] && echo "  ${p#$T/aar/} wants compileSdk $v"
done || true)
[ -z "$too_new" ] || { echo "AARs newer than compileSdk $COMPILE_SDK:"; echo "$too_new"; exit 1; } >&2

res_args=()
pkgs=()
for scope in main test; do
  dest="$T/classes"; [ "$scope" = test ] && dest="$T/test-classes"
  for d in "$T/aar/$scope"/*/; do
    [ -d "$d" ] || continue
    name=$(basename "$d")
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$dest"
    done
    # a library needs an R class only if its code uses resources (non-empty R.txt)
    if [ -s "$d/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && pkgs+=("$pkg")
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      cp -r "$d/res" "$T/aar-res/$name"
      res_args+=(-S "$T/aar-res/$name")
    fi
  done
done

rm -f "$T/classes/module-info.class" "$T/test-classes/module-info.class"

# aapt1 fixes on the library copies:
#  - AAPT2's short form <id name="x"/> becomes <item type="id" name="x"/>;
#  - API 29's framework-res lacks API 31's android:lStar (core/appcompat colour state lists, attrs): drop it.
grep -rlE '<id name=|android:lStar' "$T/aar-res" | xargs -r sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's/ android:lStar="[^"]*"//g' \
  -e '/<attr name="android:lStar"[^>]*\/>/d'

assets=()
[ -d "$BASEDIR/src/main/assets" ] && assets=(-A "$BASEDIR/src/main/assets")
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  -S "$BASEDIR/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -J "$T/generated-sources/r" \
  --extra-packages "$extra" \
  -F "$T/app-resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_resource_apk=$T/app-resources.ap_
android_custom_package=$APP_PKG
EOF
# the sources that compile: src/main/java less the exclusion list (paths below src/main/java)
rm -rf "$T/kotlin-src"
cp -r "$BASEDIR/src/main/java" "$T/kotlin-src"
grep -vE '^\s*(#|$)' "$BASEDIR/src/build/excluded-sources.txt" | sed 's/\s*$//' | (cd "$T/kotlin-src" && xargs -r -d '\n' rm -f --)

mkdir -p "$T/generated-sources/r/${APP_PKG//.//}"
cat > "$T/generated-sources/r/${APP_PKG//.//}/BuildConfig.java" <<EOF
package $APP_PKG;

public final class BuildConfig {
    public static final String BACKEND_BASE_URL = "$BACKEND_BASE_URL";
}
EOF

echo "android-res: $(ls "$T/aar/main" | wc -l) main + $(ls "$T/aar/test" 2>/dev/null | wc -l) test AARs, R for $(echo "$extra" | tr ':' '\n' | wc -l) library packages"
