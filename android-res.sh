#!/bin/sh
# Unpacks the AARs into target/classes; aapt compiles all res into resources.ap_ and R.java.
set -eu
T=target
mkdir -p "$T/classes" "$T/generated-sources/r"
RES="-S src/main/res"
PKGS=""
for aar in "$T"/aar/*.aar; do
  d="${aar%.aar}"
  unzip -qo "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then
    RES="$RES -S $d/res"
    # aapt2-only syntax that aapt v1 rejects: <id name=".."/>, a format on an android: attr,
    # and an @id/ used before the @+id/ that declares it
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's#<id #<item type="id" #g' \
      -e 's#</id>#</item>#g' -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  if [ -n "$p" ]; then PKGS="$PKGS:$p"; fi
done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/classes/module-info.class"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "${PKGS#:}" -F "$T/resources.ap_"
