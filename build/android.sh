#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (lists written by maven-dependency-plugin) and compiles
# src/main/res with the libraries' res through Debian's aapt into R.java and the resources apk
# that Robolectric loads. Usage: build/android.sh <target dir>
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
aars=$target/aars
rm -rf "$aars" "$target/res-app" "$target/generated-sources/r" "$target/test-aar-classes"
mkdir -p "$aars" "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r" \
  "$target/test-classes/com/android/tools"

unpack() { # aar, folder that gets its classes
  local dir=$aars/$(basename "$1" .aar)
  mkdir -p "$dir" && unzip -qo "$1" -d "$dir" && chmod -R u+rwX "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  chmod -R u+rwX "$2"
}
main=$(tr ':' '\n' < "$target/aars-main.txt")
for aar in $main; do unpack "$aar" "$target/classes"; done
for aar in $(tr ':' '\n' < "$target/aars-all.txt"); do
  grep -qxF "$aar" <<< "$main" || unpack "$aar" "$target/test-aar-classes"
done

# aapt v1 knows no navigation type: the graphs go to xml/ and are declared as navigation items.
cp -r "$base/src/main/res" "$target/res-app"
if [ -d "$target/res-app/navigation" ]; then
  mkdir -p "$target/res-app/xml" "$target/res-app/values"
  { echo '<resources>'
    for f in "$target"/res-app/navigation/*.xml; do
      n=$(basename "$f" .xml); mv "$f" "$target/res-app/xml/$n.xml"
      echo "<item type=\"navigation\" name=\"$n\">@xml/$n</item>"
    done
    echo '</resources>'; } > "$target/res-app/values/navigation_graphs.xml"
  rmdir "$target/res-app/navigation"
fi

# aapt v1 knows no inline <aapt:attr>: each inline block becomes a file of its own, as aapt2 does.
python3 - "$aars" <<'PY'
import glob, os, sys, xml.etree.ElementTree as ET
A, T = "http://schemas.android.com/apk/res/android", "http://schemas.android.com/aapt"
ET.register_namespace("android", A); ET.register_namespace("tools", "http://schemas.android.com/tools")
for path in glob.glob(sys.argv[1] + "/*/res/*/*.xml"):
    if "aapt:attr" not in open(path, encoding="utf-8").read():
        continue
    res, name = os.path.dirname(os.path.dirname(path)), os.path.basename(path)[:-4]
    tree, n = ET.parse(path), 0
    for parent in tree.iter():
        for attr in [c for c in parent if c.tag == "{%s}attr" % T]:
            child = list(attr)[0]
            kind = "drawable" if child.tag in ("vector", "animated-vector") else "animator"
            os.makedirs(os.path.join(res, kind), exist_ok=True)
            ET.ElementTree(child).write(os.path.join(res, kind, "%s__%d.xml" % (name, n)), encoding="utf-8", xml_declaration=True)
            parent.set("{%s}%s" % (A, attr.get("name").split(":")[1]), "@%s/%s__%d" % (kind, name, n))
            parent.remove(attr)
            n += 1
    tree.write(path, encoding="utf-8", xml_declaration=True)
PY

dirs=(-S "$target/res-app") packages=()
for aar in $main; do
  dir=$aars/$(basename "$aar" .aar)
  [ -d "$dir/res" ] && dirs+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s:' "${packages[@]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${dirs[@]}" -J "$target/generated-sources/r" --extra-packages "${extra%:}" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.meldetra.livetracker
PROPS
