#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources) as: bash scripts/android.sh TARGET_DIR
# Takes the aars that maven-dependency-plugin copied to TARGET/aars/{main,test} and
#  1. unzips their classes.jar and libs/*.jar into TARGET/classes (test-only aars: TARGET/test-classes);
#  2. builds the resources with Debian's aapt v1 (src/main/res first, then every aar's res, down-levelled in a
#     copy for aapt v1): R.java in TARGET/generated-sources/r, the resource apk in TARGET/wlock-res.apk;
#  3. gives each library package an R whose inner classes extend the app R's (instead of full copies);
#  4. writes com/android/tools/test_config.properties for Robolectric onto the test classpath.
set -euo pipefail
T=$1
W=$T/android
GEN=$T/generated-sources/r
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PKG=com.mirenex.wlock
rm -rf "$W" "$GEN"
mkdir -p "$W/aar" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

# 1. aar classes
for aar in "$T"/aars/main/*.aar "$T"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  [ -d "$W/aar/$name" ] && continue   # the test scope repeats the compile scope
  out=$T/classes
  [ "$aar" = "$T/aars/test/$name.aar" ] && out=$T/test-classes
  unzip -qo "$aar" -d "$W/aar/$name"
  for jar in "$W/aar/$name"/classes.jar "$W/aar/$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
done
# keep META-INF/*.kotlin_module (top-level Kotlin functions need them); drop manifests and signatures
rm -f "$T"/classes/META-INF/{MANIFEST.MF,*.SF,*.RSA,*.DSA} "$T"/test-classes/META-INF/{MANIFEST.MF,*.SF,*.RSA,*.DSA}

# 2. aapt v1 cannot read what newer aapt2 accepts: rewrite each aar's res in place (it is a copy)
python3 - "$W/aar" <<'EOF'
import os, re, shutil, sys
root = sys.argv[1]
def xml_files(res):
    for d, _, files in os.walk(res):
        yield from (os.path.join(d, f) for f in files if f.endswith('.xml'))
def read(p):
    with open(p, encoding='utf-8') as f: return f.read()
def write(p, s):
    with open(p, 'w', encoding='utf-8') as f: f.write(s)
libs = [os.path.join(root, n, 'res') for n in sorted(os.listdir(root)) if os.path.isdir(os.path.join(root, n, 'res'))]
macro_re = re.compile(r'<macro name="([^"]+)">(.*?)</macro>\s*', re.S)
macros = {}
for res in libs:
    for d in os.listdir(res):   # API 30+ folders (-v30 ... -v3x) are unknown to aapt v1
        if re.search(r'-v3\d$', d): shutil.rmtree(os.path.join(res, d))
    for p in xml_files(res):
        macros.update(macro_re.findall(read(p)))
def expand(v):
    return re.sub(r'@macro/([\w.]+)', lambda m: expand(macros[m.group(1)].strip()), v)
for res in libs:
    defined, used = set(), set()
    for p in xml_files(res):
        s = orig = read(p)
        s = expand(macro_re.sub('', s))
        s = re.sub(r'<id\s+name=', '<item type="id" name=', s).replace('</id>', '</item>')
        s = re.sub(r'<attr [^>]*name="android:[^>]*>', lambda m: re.sub(r' format="[^"]*"', '', m.group(0)), s)
        s = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', s)
        defined.update(re.findall(r'<item type="id" name="([^"]+)"', s))
        used.update(re.findall(r'@id/([\w.]+)', s))
        if s != orig: write(p, s)
    if used - defined:   # aapt v1 wants each @id/x declared before use
        os.makedirs(os.path.join(res, 'values'), exist_ok=True)
        write(os.path.join(res, 'values', 'zz_ids.xml'), '<resources>\n' +
              ''.join(f'<item type="id" name="{i}"/>\n' for i in sorted(used - defined)) + '</resources>\n')
EOF

# android:lStar (API 31) is missing from the API 29 framework-res: a tiny extra "android" package declares it
mkdir -p "$W/lstar/res/values"
echo '<manifest package="android"/>' > "$W/lstar/AndroidManifest.xml"
cat > "$W/lstar/res/values/values.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$W/lstar/AndroidManifest.xml" -S "$W/lstar/res" -F "$W/lstar.apk"

res_args=()
[ -d src/main/res ] && res_args+=(-S src/main/res)
for res in "$W"/aar/*/res; do [ -d "$res" ] && res_args+=(-S "$res"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I "$FRAMEWORK" -I "$W/lstar.apk" -J "$GEN" -F "$T/wlock-res.apk"

# 3. library R classes: each inner class extends the app R's (the JVM finds static fields through superclasses)
APP_R=$GEN/${APP_PKG//.//}/R.java
sed -i 's/public static final class/public static class/' "$APP_R"
types=$(sed -n 's/^ *public static class \([a-z]*\) {.*/\1/p' "$APP_R")
for txt in "$W"/aar/*/R.txt; do
  [ -s "$txt" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$(dirname "$txt")/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -f "$GEN/${pkg//.//}/R.java" ] && continue
  mkdir -p "$GEN/${pkg//.//}"
  { echo "package $pkg;"; echo "public final class R {"
    for t in $types; do echo "  public static class $t extends $APP_PKG.R.$t {}"; done
    echo "}"; } > "$GEN/${pkg//.//}/R.java"
done

# 4. Robolectric's binary resources
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/wlock-res.apk
android_custom_package=$APP_PKG
EOF
