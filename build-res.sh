#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has
# copied the AARs to target/aar-files/main (compile+runtime scope) and target/aar-files/test (all).
#  1. unzips each AAR to target/aars/{main,test}/<group.artifact>/
#  2. extracts each classes.jar (and libs/*.jar) into target/classes (main) or
#     target/test-classes (test-only AARs such as androidx.test:monitor)
#  3. runs aapt v1 (Debian package aapt) on src/main/res plus every AAR's res/, against
#     Debian's framework-res.apk, writing target/resources.ap_ (Robolectric reads it) and
#     R.java for the app package and each library package that has resources.
#  4. pins every resource the app defines to the id written in src/main/java/com/example/revision/R.java
#     (target/res/values/public.xml; all its ids declared in ids.xml); that R.java stays the app's R.
set -euo pipefail
cd "${1:-.}"
T=target
FW="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"

xzip() { # xzip ARCHIVE DESTDIR   (unzip if installed, else the JDK's jar tool)
  mkdir -p "$2"
  if [ -z "${AAR_USE_JAR:-}" ] && command -v unzip >/dev/null; then
    unzip -q -o "$1" -d "$2"
  else
    local a; a="$(realpath "$1")"
    (cd "$2" && jar xf "$a")
  fi
}

for scope in main test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  rm -rf "$T/aars/$scope"; mkdir -p "$T/aars/$scope" "$out"
  for aar in "$T/aar-files/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    # aar-files/test holds every scope: keep only the test-only ones there
    [ "$scope" = test ] && [ -e "$T/aar-files/main/$(basename "$aar")" ] && continue
    d="$T/aars/$scope/$(basename "$aar" .aar)"
    xzip "$aar" "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -e "$j" ] && xzip "$j" "$out"
    done
  done
done

# aapt v1 compatibility patches on the unpacked AAR values (both keep the meaning):
#  - aapt2's shorthand <id name="x"/> (lifecycle 2.3+, savedstate 1.1+) -> <item type="id" name="x"/>
#  - format="..." on android:* attrs inside declare-styleable (constraintlayout 2.0.x): aapt v1
#    takes it as a redefinition ("Attribute android:alpha has already been defined") -> drop format
for f in "$T"/aars/main/*/res/values*/*.xml; do
  [ -e "$f" ] || continue
  grep -qE '<id |format="[^"]*" name="android:|name="android:[^"]*" format=' "$f" || continue
  sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' "$f"
done
#  - forward references "@id/x" to an id declared later (aapt2 resolves them, aapt v1 does not;
#    material 1.4.0 timepicker layouts) -> "@+id/x" in every non-values XML file
for f in "$T"/aars/main/*/res/*/*.xml; do
  case "$f" in */values*/*) continue;; esac
  grep -q '"@id/' "$f" && sed -i 's#"@id/#"@+id/#g' "$f"
done

# the app's resources plus public.xml/ids.xml made from the hand-kept R.java
rm -rf "$T/res"; cp -r src/main/res "$T/res"
defined() { # defined TYPE NAME -> the resource's name in the XML, if src/main/res defines it
  case "$1" in
    id) echo "$2" ;;
    color|string|style|navigation)
      grep -rhoE "<($1|item type=\"$1\")[^>]* name=\"[^\"]+\"" src/main/res/values*/ 2>/dev/null \
        | sed -E 's/.* name="([^"]+)"/\1/' | awk -v n="$2" '{ m = $0; gsub(/\./, "_", m); if (m == n) { print; exit } }' ;;
    *) ls src/main/res/"$1"*/"$2".* >/dev/null 2>&1 && echo "$2" ;;
  esac
}
{
  echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  type=
  while read -r line; do
    case "$line" in
      *"static final class "*) type=$(sed -E 's/.*class ([a-z]+).*/\1/' <<<"$line") ;;
      *"public static int "*)
        name=$(sed -E 's/.*int ([A-Za-z0-9_]+) = .*/\1/' <<<"$line"); id=$(grep -oE '0x[0-9a-f]+' <<<"$line")
        xml=$(defined "$type" "$name") && [ -n "$xml" ] && echo "  <public type=\"$type\" name=\"$xml\" id=\"$id\" />"
        [ "$type" = id ] && echo "  <item type=\"id\" name=\"$name\" />" >> "$T/ids.tmp" ;;
    esac
  done < src/main/java/com/example/revision/R.java
  echo '</resources>'
} > "$T/res/values/public.xml"
{ echo '<resources>'; cat "$T/ids.tmp"; echo '</resources>'; } > "$T/res/values/ids.xml"; rm "$T/ids.tmp"

res_args=(-S "$T/res")
pkgs=()
for d in "$T"/aars/main/*/; do
  d="${d%/}"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-crunch \
  -M src/main/AndroidManifest.xml \
  -I "$FW" \
  "${res_args[@]}" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_" \
  --extra-packages "$extra"
# the hand-kept R.java is the app's R
rm "$T/generated-sources/r/com/example/revision/R.java"
