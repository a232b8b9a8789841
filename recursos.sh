#!/usr/bin/env bash
# Lo llama pom.xml (antrun, generate-sources) con dos listas de AAR: las de la app y las de
# las pruebas. Desempaqueta cada una en target/aar/, junta sus clases en target/classes (las de
# prueba en target/test-classes) y arma R y target/app.ap_ con el aapt de Debian.
set -euo pipefail
cd "$(dirname "$0")"
rm -rf target/aar
mkdir -p target/aar/main target/aar/test target/classes target/test-classes target/generated-sources/r
desempacar() { # $1: carpeta de los AAR, $2: carpeta de clases, después los AAR
  local base=$1 clases=$2 a d j; shift 2
  for a in "$@"; do
    d=$base/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$clases"; fi
    done
  done
}
desempacar target/aar/main target/classes $1
desempacar target/aar/test target/test-classes $2

# aapt 10 no lee <id name="x"/> ni <attr name="android:lStar"/> de los values.xml nuevos
res=(); paquetes=()
for d in target/aar/main/*/; do
  paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  if [ -f "$d/res/values/values.xml" ]; then
    sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g;
      s#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' "$d/res/values/values.xml"
  fi
done
extra=$(printf '%s\n' "${paquetes[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -J target/generated-sources/r -F target/app.ap_
