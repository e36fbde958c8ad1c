#!/usr/bin/env bash
# Resource + AAR step of the Maven build (run by maven-antrun-plugin in the initialize phase).
# In:  target/aar-files/{main,test}/*.aar (copied there by maven-dependency-plugin copy-dependencies),
#      src/main/AndroidManifest.xml, src/main/res, src/main/assets (optional)
# Out: target/classes          <- every main AAR's classes.jar + libs/*.jar, unzipped
#      target/test-classes     <- every test AAR's classes.jar (androidx.test:monitor, ...)
#      target/generated-sources/r/**/R.java   app package + one R per library package (final ids)
#      target/android/resources.ap_           compiled resources (binary) for Robolectric
#      target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
BASE="$1"; TARGET="$2"; FRAMEWORK="${3:-/usr/share/android-framework-res/framework-res.apk}"
AARS="$TARGET/aars"; TAARS="$TARGET/test-aars"; OUT="$TARGET/android"; GEN="$TARGET/generated-sources/r"
MANIFEST="$BASE/src/main/AndroidManifest.xml"
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }
mkdir -p "$OUT" "$GEN" "$TARGET/classes" "$TARGET/test-classes/com/android/tools"

# 0. unzip the AAR files that maven-dependency-plugin copied to target/aar-files/{main,test}
for kind in main test; do
  dest="$AARS"; [ $kind = test ] && dest="$TAARS"
  mkdir -p "$dest"
  for f in "$TARGET/aar-files/$kind"/*.aar; do
    [ -f "$f" ] || continue
    n=$(basename "$f" .aar)
    if [ ! -d "$dest/$n" ] || [ "$f" -nt "$dest/$n" ]; then
      rm -rf "$dest/$n"; unzip -qo "$f" -d "$dest/$n"
      # aapt 1 (v10) cannot read two things AGP writes into AAR values files:
      #  <id name="x"/>                         -> <item type="id" name="x"/>
      #  <attr format="float" name="android:y"/> (re-declaring a framework attr's format) -> <attr name="android:y"/>
      [ -d "$dest/$n/res" ] && find "$dest/$n/res" -path '*/values*/*.xml' -print0 | xargs -0 -r perl -0pi -e '
        s#<id\s+name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g;
        s#<id\s+name="([^"]+)"\s*>\s*</id>#<item type="id" name="$1"/>#g;
        s#<attr\s+format="[^"]*"\s+name="(android:[^"]+)"#<attr name="$1"#g;
        s#<attr\s+name="(android:[^"]+)"\s+format="[^"]*"#<attr name="$1"#g;'
      #  forward references (@id/x used before the @+id/x that defines it) -> @+id/x
      [ -d "$dest/$n/res" ] && find "$dest/$n/res" -name '*.xml' -not -path '*/values*/*' -print0 | xargs -0 -r perl -pi -e 's#="\@id/#="\@+id/#g'
    fi
  done
done

# 1. AAR classes onto the class path (Maven itself never puts an AAR on a class path)
sig=$(cd "$TARGET/aar-files" && find . -name '*.aar' -printf '%p %s\n' | sort | md5sum | cut -d' ' -f1)
stamp="$OUT/classes.stamp"
if [ "$(cat "$stamp" 2>/dev/null)" != "$sig" ] || [ ! -d "$TARGET/classes/androidx" ]; then
  for d in "$AARS"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$TARGET/classes"; done
  done
  if [ -d "$TAARS" ]; then
    for d in "$TAARS"/*/; do
      for j in "$d"classes.jar "$d"libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$TARGET/test-classes"; done
    done
  fi
  rm -rf "$TARGET/classes/module-info.class" "$TARGET/classes/META-INF/versions" "$TARGET/test-classes/module-info.class" "$TARGET/test-classes/META-INF/versions"
  echo "$sig" > "$stamp"
fi

# 2. one aapt run over app res + every AAR's res (app first = highest priority; later -S dirs are overlays)
# the app's own res is copied and gets the same forward-reference fix (aapt 1 rejects @id/x before @+id/x)
rm -rf "$OUT/app-res"; cp -r "$BASE/src/main/res" "$OUT/app-res"
find "$OUT/app-res" -name '*.xml' -not -path '*/values*/*' -print0 | xargs -0 -r perl -pi -e 's#="\@id/#="\@+id/#g'
# aapt 1 has no "navigation" resource type: graphs are compiled as xml resources and R.navigation is added below
navnames=()
for nd in "$OUT/app-res"/navigation*; do
  [ -d "$nd" ] || continue
  xd="$OUT/app-res/xml${nd##*/navigation}"; mkdir -p "$xd"
  for f in "$nd"/*.xml; do
    n=$(basename "$f" .xml)
    [ -e "$xd/$n.xml" ] && { echo "navigation/$n.xml collides with xml/$n.xml" >&2; exit 1; }
    mv "$f" "$xd/$n.xml"; navnames+=("$n")
  done
  rmdir "$nd"
done
if [ ${#navnames[@]} -gt 0 ]; then
  find "$OUT/app-res" -name '*.xml' -print0 | xargs -0 -r perl -pi -e 's#\@navigation/#\@xml/#g'
fi
args=(-S "$OUT/app-res")
# the vendor SDK stand-in's strings (stubs/res) get their R in com.talbemex.dms
[ -d "$BASE/stubs/res" ] && args+=(-S "$BASE/stubs/res")
pkgs=(com.talbemex.dms)
# overlay order: deps/res-order.txt (artifactId-version, dependents before their dependencies, like AGP),
# then any AAR not listed there, alphabetically
ordered=()
[ -f "$BASE/deps/res-order.txt" ] && while read -r n; do [ -d "$AARS/$n" ] && ordered+=("$AARS/$n/"); done < "$BASE/deps/res-order.txt"
for d in "$AARS"/*/; do printf '%s\n' "${ordered[@]}" | grep -qxF "$d" || ordered+=("$d"); done
for d in "${ordered[@]}"; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && args+=(-S "$d/res")
done
assets=()
[ -d "$BASE/src/main/assets" ] && assets+=(-A "$BASE/src/main/assets")
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FRAMEWORK" "${args[@]}" "${assets[@]}" \
  -J "$GEN" --extra-packages "$extra" -F "$OUT/resources.ap_"
cp "$MANIFEST" "$OUT/AndroidManifest.xml"
if [ ${#navnames[@]} -gt 0 ]; then
  # R.navigation.<graph> = the id of the xml resource (NavInflater only calls Resources.getXml(id))
  export NAVS="$(printf '%s\n' "${navnames[@]}" | sort -u | paste -sd' ' -)"
  find "$GEN" -name R.java -print0 | xargs -0 -r perl -0pi -e '
    my %want = map { $_ => 1 } split / /, $ENV{NAVS};
    if (/public static final class xml \{(.*?)\n    \}/s) {
      my $body = $1; my $nav = "";
      while ($body =~ /public static (?:final )?int (\w+)=(0x[0-9a-f]+);/g) { $nav .= "        public static final int $1=$2;\n" if $want{$1}; }
      s/(public static final class xml \{)/public static final class navigation {\n$nav    }\n    $1/;
    }'
fi

# 3. tell Robolectric where the binary resources are (read from the test class path)
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$OUT/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "android-res: $(ls "$AARS" | wc -l) AARs, R for $APP_PKG + ${#pkgs[@]} library packages"
