#!/usr/bin/env bash
# Passo do build (o Maven o chama em generate-sources): abre as AARs que o maven-dependency-plugin
# copiou para target/aar e target/aar-teste, poe as classes delas em target/classes e
# target/test-classes, e gera o R e target/resources.ap_ com o aapt do Debian.
set -euo pipefail
cd "$(dirname "$0")"
rm -rf target/aar-aberto target/generated-sources/r
mkdir -p target/aar-aberto target/classes target/test-classes target/generated-sources/r

recursos=()
pacotes=()
for aar in target/aar/*.aar target/aar-teste/*.aar; do
    pasta=target/aar-aberto/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$pasta"
    destino=target/classes
    case "$aar" in target/aar-teste/*) destino=target/test-classes;; esac
    if [ -f "$pasta/classes.jar" ]; then
        unzip -q -o "$pasta/classes.jar" -d "$destino" -x 'META-INF/*'
    fi
    if [ "$destino" = target/classes ] && [ -d "$pasta/res" ]; then
        # O aapt v1 nao aceita a forma curta <id name="x"/>.
        find "$pasta/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        recursos+=(-S "$pasta/res")
        pacotes+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$pasta/AndroidManifest.xml" | head -1)")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${recursos[@]}" \
    --extra-packages "$(IFS=:; echo "${pacotes[*]}")" \
    -J target/generated-sources/r \
    -F target/resources.ap_
