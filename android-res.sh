#!/usr/bin/env bash
# Android resource/AAR step run by Maven (exec-maven-plugin, phase generate-sources).
# usage: android-res.sh BASEDIR TARGETDIR FRAMEWORK_RES_APK EXTRA_PACKAGES(colon-separated) EXCLUDED_LIST
#  1. unzips every AAR and puts its classes.jar (+ libs/*.jar) into target/aar-classes (test-scoped AARs
#     into target/test-aar-classes); the pom adds those to kotlinc, javac and surefire class paths,
#  2. runs aapt once over the app res + all AAR res: R.java for the app and the extra packages,
#     target/resources.ap_ and target/R.txt; then writes an R.java for every library package from its R.txt,
#  3. writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
base=$1; target=$2; fw=$3; extra=$4
manifest=$base/src/main/AndroidManifest.xml
gen=$target/generated-sources/r
cfgdir=$target/generated-test-resources/robolectric/com/android/tools
mkdir -p "$target/aar-classes" "$target/test-aar-classes" "$cfgdir"

# AAR resources are made for aapt2; these rewrites make them acceptable to aapt1:
#  - <id name="x"/> (aapt2 short form) -> <item type="id" name="x"/>
#  - <attr format=".." name="android:x"/> in a declare-styleable (constraintlayout) -> no format: aapt1 calls it a redefinition
#  - res/*-v30 and above are dropped (framework-res is API 29)
#  - <dimen name="x">30%</dimen> (material >= 1.6) -> <item type="dimen" format="fraction">: aapt1 rejects fractions in <dimen>
#  - "@id/x" in layouts etc. -> "@+id/x": aapt2 allows forward references to ids declared later in the file (material)
aapt1_compat() {
  local r=$1
  [ -d "$r" ] || return 0
  # resource dirs qualified for API levels above the framework-res (29) reference framework resources it lacks
  # (e.g. @android:color/system_neutral1_1000 in material's values-v31): drop them
  find "$r" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
  find "$r" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
  find "$r" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
}

# unzip each AAR copied by maven-dependency-plugin (target/aar-files/{main,test}, emptied at the start of every build)
# into target/aars/NAME-VERSION (target/test-aars); dirs of AARs no longer in the graph are removed
changed=0
for scope in main test; do
  out=$target/aars; [ $scope = test ] && out=$target/test-aars
  mkdir -p "$out"
  for f in "$target"/aar-files/$scope/*.aar; do
    [ -f "$f" ] || continue
    d=$out/$(basename "$f" .aar)
    if [ ! -d "$d" ]; then
      mkdir -p "$d"; unzip -qo "$f" -d "$d"
      aapt1_compat "$d/res"
      changed=1
    fi
  done
  for d in "$out"/*/; do
    [ -d "$d" ] || continue
    [ -f "$target/aar-files/$scope/$(basename "$d").aar" ] || { rm -rf "$d"; changed=1; }
  done
done

# classes.jar (+ libs/*.jar) of every AAR -> target/aar-classes, test-scoped ones -> target/test-aar-classes
unpack() { # jar destdir
  unzip -qo "$1" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' -d "$2" 2>/dev/null || [ $? -eq 11 ]
}
if [ $changed = 1 ] || [ ! -f "$target/aar-classes.done" ]; then
  rm -rf "$target/aar-classes" "$target/test-aar-classes" "$target/aar-classes.done"
  mkdir -p "$target/aar-classes" "$target/test-aar-classes"
  for d in "$target"/aars/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do [ -f "$j" ] && unpack "$j" "$target/aar-classes"; done
  done
  for d in "$target"/test-aars/*/; do
    [ -d "$d" ] || continue
    for j in "$d"classes.jar "$d"libs/*.jar; do [ -f "$j" ] && unpack "$j" "$target/test-aar-classes"; done
  done
  touch "$target/aar-classes.done"
fi

# resource dirs: the app's first (first -S wins), then material (it overrides appcompat styles), then the rest
# aapt1 knows no res/navigation: the graphs go in as res/xml (NavInflater reads any XML resource), and R gets a
# navigation class with the same ids (written after aapt below)
res=()
appres=$base/src/main/res
if [ -d "$appres/navigation" ]; then
  rm -rf "$target/res-app"; cp -r "$appres" "$target/res-app"; appres=$target/res-app
  mkdir -p "$appres/xml"; sed -i -e 's#"@id/#"@+id/#g' "$appres"/navigation/*.xml  # forward ids, as aapt2 allows
  mv "$appres"/navigation/*.xml "$appres/xml/"; rm -rf "$appres/navigation"
fi
[ -d "$appres" ] && res+=(-S "$appres")
libdirs=$(ls -d "$target"/aars/*/ | sort)
libdirs="$(echo "$libdirs" | grep '/material-' || true)
$(echo "$libdirs" | grep -v '/material-' || true)"
for d in $libdirs; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
done

rm -rf "$gen" "$gen-libs"; mkdir -p "$gen" "$gen-libs"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" -I "$fw" "${res[@]}" "${assets[@]}" \
  -J "$gen" --extra-packages "$extra" --output-text-symbols "$target" \
  -F "$target/resources.ap_"

if [ -d "$base/src/main/res/navigation" ]; then
  navs=$(cd "$base/src/main/res/navigation" && ls *.xml | sed 's/\.xml$//')
  for r in $(find "$gen" -name R.java); do
    body=$(for n in $navs; do awk -v n="$n" '/public static final class xml/ {x=1} x && $0 ~ "int "n"=" {sub(/^ */, ""); print "        " $0; exit}' "$r"; done)
    python3 - "$r" "$body" <<'PY'
import sys
p, body = sys.argv[1], sys.argv[2]
s = open(p).read().rstrip()
assert s.endswith('}')
open(p, 'w').write(s[:-1] + '    public static final class navigation {\n' + body + '\n    }\n}\n')
PY
  done
fi

# R classes of the libraries (used only by the AAR classes, so compiled by javac only): for each AAR with a
# R.txt, only the symbols that AAR lists, with the ids aapt gave them (target/R.txt). Much smaller than letting
# aapt write every resource into every --extra-packages R.java (36 x 2.3 MB for this graph).
declare -A rtxt=()   # library package -> its AARs' R.txt files (several AARs may share a package)
for d in $libdirs; do
  [ -s "$d/R.txt" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] || continue
  case ":$extra:" in *":$p:"*) continue;; esac
  rtxt[$p]="${rtxt[$p]:-} $d/R.txt"
done
for p in "${!rtxt[@]}"; do
  out=$gen-libs/${p//.//}; mkdir -p "$out"
  cat ${rtxt[$p]} | awk 'FNR==NR { line[$2" "$3]=$0; next } (($2" "$3) in line) && !seen[$2" "$3]++ { print line[$2" "$3] }' "$target/R.txt" - \
  | sort -s -k2,2 | awk -v pkg="$p" '
    BEGIN { print "package " pkg ";\npublic final class R {" }
    { if ($2 != cur) { if (cur != "") print "  }"; print "  public static final class " $2 " {"; cur = $2 }
      if ($1 == "int[]") { v = $0; sub(/^[^{]*\{/, "", v); sub(/\}.*$/, "", v); print "    public static final int[] " $3 " = {" v "};" }
      else print "    public static final int " $3 " = " $4 ";" }
    END { if (cur != "") print "  }"; print "}" }' > "$out/R.java"
done

cat > "$cfgdir/test_config.properties" <<P
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
P

# the sources to compile: src/main/java less the files and folders (ending in /) listed in build-excluded.txt,
# as kotlinc's argument file (Java files too, for Kotlin's references to them); javac's list adds stubs/ and the R classes
src=$base/src/main/java
(cd "$src" && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's#^\./##' | sort) \
| awk -v list="$5" -v src="$src" '
    BEGIN { while ((getline p < list) > 0) { if (p ~ /^[[:space:]]*(#|$)/) continue; ex[p] = 1 } }
    { f = $0; skip = (f in ex); n = split(f, part, "/"); d = ""
      for (i = 1; i < n && !skip; i++) { d = d part[i] "/"; if (d in ex) skip = 1 }
      if (!skip) print src "/" f }' > "$target/kotlin-sources.txt"
{ grep '\.java$' "$target/kotlin-sources.txt" || true
  find "$base/stubs" "$gen" "$gen-libs" -name '*.java' 2>/dev/null; } > "$target/java-sources.txt"
