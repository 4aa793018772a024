#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the support library's AARs, compiles the
# app's resources with aapt into target/resources.ap_, writes the R classes, and tells Robolectric
# where the manifest and the resources are.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$root/target
gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "resources.sh: $framework is missing (apt-get install android-framework-res)" >&2; exit 1; }

rm -rf "$gen" "$target/aar" "$target/aapt"
mkdir -p "$gen" "$target/aar" "$target/aapt" "$target/classes" "$target/test-classes/com/android/tools"

res_dirs=(-S "$root/src/main/res")
extra=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  unzip -qo "$aar" -d "$dir"
  # Test-scoped AARs (androidx.test) go to the test class path only.
  case "$name" in androidx.test*) classes=$target/test-classes;; *) classes=$target/classes;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
  case "$name" in androidx.test*) continue;; esac
  [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra_list=$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" "${res_dirs[@]}" -I "$framework" \
  -J "$gen" -F "$target/resources.ap_" --output-text-symbols "$target/aapt" \
  --extra-packages "$extra_list"

# The app's own R packages. A resource named "<prefix>_<name>" belongs to one package only and is
# its "<name>"; every other resource is seen by all of them under its own name.
write_r() {
  local pkg=$1 prefix=$2 out=$gen/${1//.//}/R.java
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" -v prefix="$prefix" '
    BEGIN { split("ui_ launcher_ sdk_", all, " ") }
    $1 == "int" && $2 != "styleable" {
      name = $3; own = 0
      for (i in all) if (index(name, all[i]) == 1) { if (all[i] != prefix) next; name = substr(name, length(prefix) + 1); own = 1 }
      key = $2 SUBSEP name
      if (own || !(key in value)) value[key] = $4
      types[$2] = 1
    }
    END {
      print "/* Written by scripts/resources.sh from aapt'"'"'s R.txt. */"
      print "package " pkg ";\n\npublic final class R {"
      for (t in types) {
        print "    public static final class " t " {"
        for (k in value) { split(k, p, SUBSEP); if (p[1] == t) print "        public static final int " p[2] " = " value[k] ";" }
        print "    }"
      }
      print "}"
    }' "$target/aapt/R.txt" > "$out"
}
write_r com.bridato.syncdrive.android.ui ui_
write_r com.bridato.syncdrive.android.launcher launcher_
write_r com.minonia.mct.sdk sdk_

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.selnonia.mobiletransfer
PROPS
