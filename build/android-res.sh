#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs that Maven copied to target/aar-files, puts their
# classes on the class path (target/classes), merges their res/ with the app's through Debian's
# aapt, which writes R for the app and for each library package, and makes the key that the
# backend stand-in serves HTTPS with.
set -euo pipefail
T=target
rm -rf $T/aars $T/generated-sources/r
mkdir -p $T/aars $T/classes $T/generated-sources/r
pkgs=() res=()
for aar in $T/aar-files/*.aar; do
  d=$T/aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  # aapt 1 rejects aapt2's <id name=...> shorthand
  [ -d "$d/res/values" ] && sed -i 's/<id name=/<item type="id" name=/g' "$d"/res/values/*.xml
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qqo "$j" -x 'META-INF/*' -d $T/classes
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    case $p in androidx.cardview|androidx.lifecycle.viewmodel.ktx) ;; *) pkgs+=("$p") ;; esac
  fi
done
aapt package -f -m --auto-add-overlay --no-crunch --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_
[ -f $T/stub-keystore.p12 ] || keytool -genkeypair -storetype PKCS12 -keyalg RSA -alias stub \
  -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 -keystore $T/stub-keystore.p12 \
  -storepass stubpass -validity 3650 2>/dev/null
