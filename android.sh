#!/bin/bash
# Run by Maven in generate-sources (offline=true when Maven is). Maven can't resolve androidx AARs, so this
# fetches a flat, resolved list of them through a generated POM, unpacks their classes into target/classes
# (tests' into target/test-classes), builds the resources with aapt and points Robolectric at them.
set -e
T=target X=androidx C=1.7.6 L=2.8.7 A=androidx.compose Y=androidx.lifecycle:lifecycle
[ -f $T/app.ap_ ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml android.sh -newer $T/app.ap_)" ] && exit 0
MAIN="$X.activity:activity:1.9.3 $X.activity:activity-ktx:1.9.3 $X.activity:activity-compose:1.9.3
 $X.annotation:annotation-experimental:1.4.1 $X.arch.core:core-runtime:2.2.0 $X.autofill:autofill:1.0.0
 $A.animation:animation-android:$C $A.animation:animation-core-android:$C $A.foundation:foundation-android:$C
 $A.foundation:foundation-layout-android:$C $A.material:material-icons-core-android:$C
 $A.material:material-ripple-android:$C $A.material3:material3-android:1.3.1 $A.runtime:runtime-android:$C
 $A.runtime:runtime-saveable-android:$C $A.ui:ui-android:$C $A.ui:ui-geometry-android:$C
 $A.ui:ui-graphics-android:$C $A.ui:ui-text-android:$C $A.ui:ui-unit-android:$C $A.ui:ui-util-android:$C
 $X.core:core:1.13.1 $X.core:core-ktx:1.13.1 $X.customview:customview-poolingcontainer:1.0.0
 $X.emoji2:emoji2:1.3.0 $X.graphics:graphics-path:1.0.1 $X.interpolator:interpolator:1.0.0
 $Y-livedata-core:$L $Y-process:$L $Y-runtime-android:$L $Y-runtime-compose-android:$L $Y-runtime-ktx-android:$L
 $Y-viewmodel-android:$L $Y-viewmodel-compose-android:$L $Y-viewmodel-ktx:$L $Y-viewmodel-savedstate:$L
 $X.profileinstaller:profileinstaller:1.3.1 $X.savedstate:savedstate:1.2.1 $X.savedstate:savedstate-ktx:1.2.1
 $X.startup:startup-runtime:1.1.1 $X.tracing:tracing:1.1.0 $X.versionedparcelable:versionedparcelable:1.1.1
 $X.annotation:annotation-jvm:1.8.1:jar $X.arch.core:core-common:2.2.0:jar $X.collection:collection-jvm:1.4.4:jar
 $X.concurrent:concurrent-futures:1.1.0:jar $Y-common-jvm:$L:jar"
TEST="$A.ui:ui-test-android:$C $A.ui:ui-test-junit4-android:$C $X.test:core:1.5.0 $X.test:monitor:1.8.0
 $X.test.espresso:espresso-core:3.5.0 $X.test.espresso:espresso-idling-resource:3.7.0"

rm -rf $T/aar && mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/gen
{
  echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>1</version><dependencies>"
  for a in $MAIN $TEST; do
    IFS=: read -r g n v t <<< "$a"
    echo "<dependency><groupId>$g</groupId><artifactId>$n</artifactId><version>$v</version><type>${t:-aar}</type>"
    echo "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done
  echo "</dependencies></project>"
} > $T/aars.xml
mvn -q $([ "$1" = offline=true ] && echo -o) -f $T/aars.xml \
  org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory=aar

# unpack LIST DIR: each artifact's classes into DIR; adds the AARs with resources to RES and PKGS.
unpack() {
  for a in $1; do
    IFS=: read -r g n v t <<< "$a"
    f=$T/aar/$n-$v.${t:-aar} d=$T/aar/$n-$v
    if [ "$t" = jar ]; then unzip -qo $f -d $2; continue; fi
    unzip -qo $f -d $d
    for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && { unzip -qo $j -d $2 || [ $? = 1 ]; }; done
    if [ -s $d/R.txt ]; then
      PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
      [ -d $d/res ] && RES="$RES -S $d/res"
    fi
  done
}
unpack "$MAIN" $T/classes
unpack "$TEST" $T/test-classes

# Mend what only aapt2 reads: <id name=…/> items and android:lStar (API 31; framework-res here is 29).
grep -rlE '<id name=|android:lStar' $T/aar/*/res | xargs -r sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d'
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $RES -F $T/app.ap_ -J $T/gen \
  --extra-packages "${PKGS#:}"
# The app's R.java is hand-written.
find $T/gen -name R.java ! -path '*/com/ralrotra/tablet/*' | xargs javac -nowarn -d $T/classes
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.ralrotra.tablet\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/app.ap_" > $T/test-classes/com/android/tools/test_config.properties
