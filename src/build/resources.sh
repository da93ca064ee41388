#!/usr/bin/env bash
# Unpacks the AARs, links every Android resource with Debian's aapt into R classes and
# resources.ap_, and tells Robolectric where they are. Usage: resources.sh TARGET CAPACITOR_MAIN
set -euo pipefail
target=$1 capacitor=$2 app=src/main
work=$target/aar
rm -rf "$work" "$target/generated-sources/r" "$target/assets" "$target/resources.ap_"
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/assets"

res=(-S "$app/res" -S "$capacitor/res")
packages=com.getcapacitor.android
for scope in main test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  for aar in "$target/aars/$scope"/*.aar; do
    dir=$work/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ]; then
      # aapt1 does not know aapt2's <id name="x"/> shorthand.
      find "$dir/res" -name '*.xml' -path '*/values*' \
        -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
      res+=(-S "$dir/res")
      packages+=:$(sed -n '/package="/{s/.*package="\([^"]*\)".*/\1/p;q}' "$dir/AndroidManifest.xml")
    fi
  done
done

# Attributes that androidx uses and API 29's framework-res lacks, at their real ids.
attrs=$work/android-attrs
mkdir -p "$attrs/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$attrs/AndroidManifest.xml"
{
  echo '<resources>'
  for pair in lStar:0647 windowSplashScreenBackground:062c windowSplashScreenAnimatedIcon:062d \
      windowSplashScreenAnimationDuration:062e windowSplashScreenIconBackgroundColor:0630; do
    echo "<attr name=\"${pair%:*}\" format=\"reference|color|float|integer\"/><public type=\"attr\" name=\"${pair%:*}\" id=\"0x0101${pair#*:}\"/>"
  done
  echo '</resources>'
} > "$attrs/res/values/attrs.xml"
aapt package -f -x -M "$attrs/AndroidManifest.xml" -S "$attrs/res" -F "$attrs.apk"

cp -r "$capacitor/assets/." "$target/assets/"
[ -d "$app/assets" ] && cp -r "$app/assets/." "$target/assets/"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$app/AndroidManifest.xml" "${res[@]}" -A "$target/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$attrs.apk" \
  --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.ap_" 2>&1 \
  | grep -v 'is beyond type entryCount' || true
[ -f "$target/resources.ap_" ]
# The app keeps its own R, whose ids res/values/public.xml pins.
rm "$target/generated-sources/r/io/gartenix/mobile/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/$app/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=io.gartenix.mobile
EOF
