#!/bin/sh
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin
# copied the AARs to target/aar (compile scope) and target/aar-test (test scope).
# - unpacks each AAR; classes.jar (+ libs/*.jar) is extracted into target/classes
#   (target/test-classes for test AARs), which Kotlin, javac and surefire all see
# - aapt v1: app + library res -> target/resources.ap_ and R.java for the app
#   package and every library package (--extra-packages)
# - compiles the R.java files into target/classes
set -e
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
RES="-S src/main/res"
PKGS=""
unpack() { # $1 = aar, $2 = class output dir
  [ -f "$1" ] || return 0
  d=${1%.aar}
  rm -rf "$d" && unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
  done
  # aapt v1 rejects a format on android: attrs inside declare-styleable (constraintlayout 2.x)
  find "$d" -path '*/res/values*' -name '*.xml' -exec sed -i 's/<attr format="[a-z|]*" name="android:/<attr name="android:/g' {} +
  if [ -d "$d/res" ]; then RES="$RES -S $d/res"; fi
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
}
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
for aar in $T/aar/*.aar; do unpack "$aar" $T/classes; done
for aar in $T/aar-test/*.aar; do unpack "$aar" $T/test-classes; done

aapt package -f -m --auto-add-overlay \
  --min-sdk-version 21 --target-sdk-version 29 \
  -M src/main/AndroidManifest.xml $RES -I $FW \
  --extra-packages "${PKGS#:}" \
  -J $T/generated-sources/r -F $T/resources.ap_

javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/generated-sources/r -name R.java)
