#!/usr/bin/env bash
# Build step run by the pom in phase initialize (Maven has no Android plugin that works here):
# lays out the compiled source tree less the pom's exclude list, unzips the AARs that Maven resolved,
# puts their classes on the class path (target/classes, target/test-classes) and runs Debian's aapt
# over the app's and the AARs' resources, making R for the app's packages and the libraries'.
# Usage: android-prepare.sh BASEDIR TARGET APP_PACKAGE R_PACKAGES(colon-separated) [EXCLUDES...]
set -euo pipefail
base=$1 target=$2 package=$3 rpackages=$4
shift 4
framework=/usr/share/android-framework-res/framework-res.apk

# 1. Source tree: src/main/java and stubs/java, less the excluded files (a path ending in / is a folder).
src=$target/main-src
rm -rf "$src" && mkdir -p "$src"
printf '%s\n' $* > "$target/exclude.txt"
for root in "$base/src/main/java" "$base/stubs/java"; do
  [ -d "$root" ] || continue
  (cd "$root" && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||' |
    awk 'NR == FNR { if ($0 != "") x[$0] = 1; next }
         { if ($0 in x) next; p = $0; while (sub(/[^\/]*\/?$/, "", p) && p != "") if (p in x) next; print }' \
      "$target/exclude.txt" -) |
  while read -r f; do
    mkdir -p "$src/$(dirname "$f")" && ln -s "$root/$f" "$src/$f"
  done
done

# 2. AARs: unzip once, classes into target/classes (main) or target/test-classes (test only).
aars=$target/aars
mkdir -p "$aars" "$target/classes" "$target/test-classes"
fix_res() { # aapt v1 rejects two aapt2-era forms
  local d=$1/res
  [ -d "$d" ] || return 0
  find "$d" -name '*.xml' -path '*values*' -print0 | xargs -0 -r perl -0pi -e \
    's/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
     s{(<declare-styleable[^>]*>.*?</declare-styleable>)}{my $s=$1; $s=~s/<attr\b([^>]*name="android:[^"]*"[^>]*)>/my $a=$1; $a=~s#\s+format="[^"]*"##; "<attr$a>"/ge; $s}gse'
  # forward references to @+id in layouts: declare them
  local ids
  ids=$(grep -rhoE '@\+id/[A-Za-z0-9_]+' "$d" 2>/dev/null | sed 's|@+id/||' | sort -u || true)
  if [ -n "$ids" ]; then
    mkdir -p "$d/values"
    { echo '<resources>'; for i in $ids; do echo "<item type=\"id\" name=\"$i\"/>"; done; echo '</resources>'; } > "$d/values/zz_ids_extra.xml"
  fi
}
unpack() { # $1 = aar file, $2 = classes dir
  local name dir
  name=$(basename "$1" .aar)
  dir=$aars/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
    fix_res "$dir"
  fi
  if [ ! -e "$2/.aar-$name" ]; then
    for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$j" ] && (cd "$2" && unzip -q -o "$j")
    done
    touch "$2/.aar-$name"
  fi
}
main_aars=$(tr ':' '\n' < "$target/aar-main.txt" | grep -v '^$' || true)
test_aars=$(tr ':' '\n' < "$target/aar-test.txt" | grep -v '^$' || true)
for a in $main_aars; do unpack "$a" "$target/classes"; done
for a in $test_aars; do
  grep -qxF "$a" <<< "$main_aars" || unpack "$a" "$target/test-classes"
done

# 3. Resources: aapt over the app's res (first, so it wins) and each main AAR's res.
gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen" "$target/android"
args=(-S "$base/src/main/res")
extra=${rpackages//:/ }
for a in $main_aars; do
  dir=$aars/$(basename "$a" .aar)
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    extra="$extra $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
# Assets: the app's own, then each main AAR's (e.g. the PDF library's font metrics), merged into one folder.
assets=$target/android/assets
rm -rf "$assets" && mkdir -p "$assets"
for a in $main_aars; do
  dir=$aars/$(basename "$a" .aar)
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$assets/"
done
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$assets/"
[ -n "$(ls -A "$assets")" ] && args+=(-A "$assets")
aapt package -f -m --auto-add-overlay --non-constant-id -M "$base/src/main/AndroidManifest.xml" "${args[@]}" \
  -I "$framework" -J "$gen" --extra-packages "$(echo $extra | tr ' ' ':')" -F "$target/android/resources.ap_"
# Debian's aapt writes every R.java into the -J folder itself: move each into its package folder.
for r in "$gen"/*.java; do
  [ -f "$r" ] || continue
  p=$(sed -n 's/^package \(.*\);/\1/p' "$r" | head -1)
  mkdir -p "$gen/${p//.//}" && mv "$r" "$gen/${p//.//}/R.java"
done 2>/dev/null || true

# 4. Robolectric reads the manifest and the resources from here.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/android/resources.ap_
android_custom_package=$package
EOF
