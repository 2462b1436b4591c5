#!/bin/bash
# Android resource/classes step run by Maven (exec-maven-plugin, phase generate-sources)
# after maven-dependency-plugin copied every AAR dependency to target/aar-files/.
#   0. unzip each .aar                            -> target/aars/<groupId.artifactId-version>/
#   1. classes.jar (+ libs/*.jar) of each AAR  -> target/classes   (so they are on every class path)
#   2. AAR res/ made aapt-v1-friendly             -> target/aar-res/<groupId.artifactId-version>/res
#   3. aapt package: app res + AAR res            -> target/generated-sources/r (app R.java),
#                                                    target/resources.ap_, target/R.txt
#   4. one R.java per AAR package from its R.txt  -> target/generated-sources/r
#   5. Robolectric build-system properties        -> target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
B=$(cd "${1:-.}" && pwd)
T=$(mkdir -p "${2:-$B/target}" && cd "${2:-$B/target}" && pwd)
AAPT=${AAPT:-aapt}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$B/src/main/AndroidManifest.xml
APP_RES=$B/src/main/res
GEN=$T/generated-sources/r
command -v "$AAPT" >/dev/null || { echo "android-prep: '$AAPT' not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FW" ] || { echo "android-prep: $FW not found (apt-get install android-framework-res)" >&2; exit 1; }

AARS=()
rm -rf "$T/aars"
for f in "$T"/aar-files/*.aar; do
  d="$T/aars/$(basename "$f" .aar)"
  python3 -m zipfile -e "$f" "$d"
  AARS+=("$d")
done
echo "android-prep: ${#AARS[@]} AARs" >&2

# 1. library classes
mkdir -p "$T/classes"
for d in "${AARS[@]}"; do
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && python3 -m zipfile -e "$j" "$T/classes"
  done
done
rm -f "$T/classes/module-info.class"

# 2. sanitized library resources (aapt v1 = Android 10 / API 29 tool)
"$AAPT" dump resources "$FW" 2>/dev/null \
  | sed -n 's/.*spec resource 0x[0-9a-f]* android:\([a-z]*\/[A-Za-z0-9_.]*\).*/\1/p' | sort -u > "$T/framework-names.txt"
rm -rf "$T/aar-res"
python3 "$B/build/sanitize_res.py" 29 "$T/framework-names.txt" "$T/aar-res" "${AARS[@]}"

# 3. aapt: app res first (wins), then each AAR res as overlay
S_ARGS=()
for d in "${AARS[@]}"; do
  n=$(basename "$d"); [ -d "$T/aar-res/$n/res" ] && S_ARGS+=(-S "$T/aar-res/$n/res")
done
rm -rf "$GEN"; mkdir -p "$GEN"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -S "$APP_RES" "${S_ARGS[@]}" \
  -I "$FW" -J "$GEN" --output-text-symbols "$T" -F "$T/resources.ap_"

# 4. library R classes
python3 "$B/build/gen_lib_r.py" "$T/R.txt" "$GEN" "${AARS[@]}"

# 5. Robolectric (read by org.robolectric.internal.DefaultManifestFactory)
mkdir -p "$T/test-classes/com/android/tools"
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
EOF
