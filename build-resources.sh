#!/bin/sh
# Unpacks each AAR dependency (classes.jar into the classes, res/ to aapt); Debian's aapt makes R (for the app and for each unpacked AAR's package) and the resource APK
# that Robolectric reads; keytool makes the certificate of the service stand-in in stubs/.
# Called by the build: build-resources.sh <framework-res.apk> <target dir> <java home>
set -e
cd "$(dirname "$0")"
target=$2
res="-S src/main/res"
packages=""
mkdir -p "$target/classes"
for file in "$target"/aar/*.aar; do
    aar="${file%.aar}"
    mkdir -p "$aar"
    (cd "$aar" && "$3/bin/jar" xf "$file" && cd "$target/classes" && "$3/bin/jar" xf "$aar/classes.jar")
    [ -d "$aar/res" ] && res="$res -S $aar/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)"
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools" "$target/stubs"
aapt package -f -m --auto-add-overlay --extra-packages "${packages#:}" -M src/main/AndroidManifest.xml $res \
    -I "$1" -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.velreza.app
PROPS
if [ ! -f "$target/stubs/truststore.p12" ]; then
    keytool="$3/bin/keytool -storepass changeit -storetype PKCS12"
    $keytool -genkeypair -keystore "$target/stubs/service.p12" -alias service -keyalg RSA -validity 3650 \
        -dname CN=api.service.example -ext SAN=dns:api.service.example,dns:api.relay-nodes.example,dns:api.feedback-service.example
    $keytool -exportcert -keystore "$target/stubs/service.p12" -alias service -file "$target/stubs/service.crt"
    $keytool -importcert -noprompt -keystore "$target/stubs/truststore.p12" -alias service -file "$target/stubs/service.crt"
fi
