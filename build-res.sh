#!/usr/bin/env bash
# The Android part of the build that Maven can't do (run by the pom, from the project's folder):
# unpacks the AARs that the dependency plugin copied to <target>/aars and puts their classes on the
# class path, links the app's and the AARs' resources with Debian's aapt into <target>/resources.ap_
# (what Robolectric loads) and the AARs' R classes, and makes the stand-in server's key store once.
# Usage: build-res.sh <target folder> <key store>
set -euo pipefail
t=$1
res=() pkgs=()
rm -rf "$t/aar" "$t/generated-sources/aapt"
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/aapt"
for aar in "$t"/aars/*/*.aar; do
  name=$(basename "$aar" .aar)
  d=$t/aar/$name
  mkdir -p "$d"
  (cd "$d" && jar xf "$aar")
  out=$t/classes
  [ "$name" = monitor ] && out=$t/test-classes # androidx.test:monitor, which Robolectric brings
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$out" && jar xf "$j"); fi
  done
  if [ -d "$d/res" ]; then
    # forms that aapt v1 doesn't read
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
      -e 's/"@id\//"@+id\//g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$t/generated-sources/aapt" -F "$t/resources.ap_"
# the committed R.java is the app's R; res/values/public.xml gives its ids
rm "$t/generated-sources/aapt/ru/zalvadex/arc/barcode1c/R.java"
if [ ! -f "$2" ]; then
  keytool -genkeypair -storetype PKCS12 -keystore "$2" -storepass changeit -alias inventory -keyalg RSA \
    -validity 3650 -dname CN=inventory.example -ext SAN=dns:inventory.example,ip:127.0.0.1
fi
