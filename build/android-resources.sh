#!/usr/bin/env bash
# Links the Android resources that Gradle's Android plugin would: unpacks the AARs that Maven copied
# to target/aar, puts their classes on the class path (target/classes), links the project's res/,
# the AARs' res/ and Capacitor's res/ with Debian's aapt into target/resources.apk, generates the
# libraries' R classes, merges the assets, tells Robolectric where all of that lies, and makes the
# keys that the stand-ins in stubs/ use.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/stubs"

resources=(-S src/main/res)
packages=com.getcapacitor.android
for aar in "$target"/aar/*.aar; do
  dir="${aar%.aar}"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && jar xf "../$(basename "$aar")")
    (cd "$target/classes" && jar xf "../../$dir/classes.jar" && for lib in "../../$dir"/libs/*.jar; do
      [ -f "$lib" ] && jar xf "$lib"; done; rm -rf META-INF)
    # aapt 1 knows neither <id name="x"/> nor android:lStar (API 31, after framework-res.apk).
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
    fi
  fi
  [ -d "$dir/res" ] && resources+=(-S "$dir/res")
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done
resources+=(-S "$capacitor/res")

rm -rf "$target/assets" && mkdir -p "$target/assets"
cp -R src/main/assets/. "$target/assets/"
cp "$capacitor/assets/native-bridge.js" "$target/assets/"

aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M src/main/AndroidManifest.xml "${resources[@]}" -I "$framework" \
  -A "$target/assets" -J "$target/generated-sources/r" -F "$target/resources.apk"
# The project's own R stays src/main/java/com/meldetia/app/R.java.
rm -rf "$target/generated-sources/r/com/meldetia"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$PWD/$target/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$target/assets
android_custom_package=com.meldetia.app
PROPERTIES

# The HTTPS stand-in's certificate for the hosts the code names, trusted by the test JVM, and the
# key that stands in for the one a release is signed with.
keys="$target/stubs"
if [ ! -f "$keys/server.p12" ]; then
  keytool -genkeypair -keystore "$keys/server.p12" -storetype PKCS12 -storepass changeit -alias server \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=resources.example \
    -ext SAN=dns:resources.example,dns:updates.example,dns:www.updates.example,dns:app.membership.example
  keytool -exportcert -keystore "$keys/server.p12" -storepass changeit -alias server -file "$keys/server.cer"
  keytool -importcert -noprompt -keystore "$keys/trust.p12" -storetype PKCS12 -storepass changeit \
    -alias server -file "$keys/server.cer"
fi
if [ ! -f "$keys/release.p12" ]; then
  keytool -genkeypair -keystore "$keys/release.p12" -storetype PKCS12 -storepass changeit -alias release \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=release
fi
