#!/bin/sh
# Maven can't resolve the AndroidX graph (see README): fetch a flat list of AARs and jars once,
# unpack their classes into target/classes, and link their resources with Debian's aapt into
# R classes and the resource apk that Robolectric reads.
set -e
T=target/android
[ -f $T/done ] && exit 0
rm -rf $T && mkdir -p $T/res $T/gen target/classes/com/android/tools
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>libs</artifactId><version>1</version><dependencies>'
  while read -r g as v t; do
    for a in $(echo "$as" | tr , ' '); do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-aar}</type>"
      echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
    done
  done <<LIBS
androidx.activity activity,activity-compose,activity-ktx 1.9.3
androidx.annotation annotation-experimental 1.4.1
androidx.annotation annotation-jvm 1.8.1 jar
androidx.arch.core core-common 2.2.0 jar
androidx.arch.core core-runtime 2.2.0
androidx.autofill autofill 1.0.0
androidx.collection collection-jvm 1.4.4 jar
androidx.compose.material3 material3-android 1.3.1
androidx.compose.animation animation-android,animation-core-android 1.7.6
androidx.compose.foundation foundation-android,foundation-layout-android 1.7.6
androidx.compose.material material-icons-core-android,material-ripple-android 1.7.6
androidx.compose.runtime runtime-android,runtime-saveable-android 1.7.6
androidx.compose.ui ui-android,ui-geometry-android,ui-graphics-android,ui-test-android,ui-test-junit4-android,ui-text-android,ui-unit-android,ui-util-android 1.7.6
androidx.concurrent concurrent-futures,concurrent-futures-ktx 1.2.0 jar
androidx.core core,core-ktx 1.13.1
androidx.customview customview-poolingcontainer 1.0.0
androidx.emoji2 emoji2 1.3.0
androidx.graphics graphics-path 1.0.1
androidx.interpolator interpolator 1.0.0
androidx.lifecycle lifecycle-common-jvm 2.8.7 jar
androidx.lifecycle lifecycle-livedata-core,lifecycle-process,lifecycle-viewmodel-ktx,lifecycle-viewmodel-savedstate,lifecycle-runtime-android,lifecycle-runtime-compose-android,lifecycle-runtime-ktx-android,lifecycle-viewmodel-android,lifecycle-viewmodel-compose-android 2.8.7
androidx.navigation navigation-compose,navigation-common,navigation-common-ktx,navigation-runtime,navigation-runtime-ktx 2.8.5
androidx.profileinstaller profileinstaller 1.3.1
androidx.savedstate savedstate,savedstate-ktx 1.2.1
androidx.startup startup-runtime 1.1.1
androidx.tracing tracing 1.1.0
androidx.versionedparcelable versionedparcelable 1.1.1
androidx.test core,runner 1.7.0
androidx.test monitor 1.8.0
androidx.test.espresso espresso-core,espresso-idling-resource 3.7.0
androidx.test.ext junit 1.3.0
androidx.test.services storage 1.6.0
org.hamcrest hamcrest-library 1.3 jar
com.google.ar core 1.56.0
LIBS
  echo '</dependencies></project>'
} > $T/pom.xml
mvn -B -q -f $T/pom.xml dependency:copy-dependencies -DoutputDirectory=libs
S="" P=""
for f in $T/libs/*; do
  n=$(basename "$f" | sed 's/\.[a-z]*$//')
  case "$f" in
    *.jar) unzip -qo "$f" -d target/classes ;;
    *.aar)
      mkdir -p $T/aar/$n && unzip -qo "$f" -d $T/aar/$n
      [ -f $T/aar/$n/classes.jar ] && unzip -qo $T/aar/$n/classes.jar -d target/classes
      P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/$n/AndroidManifest.xml)"
      if [ -d $T/aar/$n/res ] && [ -n "$(ls $T/aar/$n/res)" ]; then
        # aapt 1 knows neither android:lStar nor the <id name=...> shorthand.
        find $T/aar/$n/res -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' {} +
        S="$S -S $T/aar/$n/res"
      fi ;;
  esac
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $S \
  --extra-packages "${P#:}" -J $T/gen -F $T/resources.apk
javac -nowarn -d target/classes $(find $T/gen -name R.java)
D=$(pwd)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.fentafen.arworld\n' \
  "$D/src/main/AndroidManifest.xml" "$D/$T/resources.apk" > target/classes/com/android/tools/test_config.properties
touch $T/done
