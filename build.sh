# Run by pom.xml before compiling: Capacitor, the AARs and jars, aapt's R and resource apk.
set -e
npm ci -s
mkdir -p target && cd target
c=../node_modules/@capacitor/android/capacitor/src/main
[ -d lib ] || for a in androidx.appcompat:appcompat:1.7.1:aar androidx.appcompat:appcompat-resources:1.7.1:aar \
  androidx.activity:activity:1.11.0:aar androidx.fragment:fragment:1.8.9:aar androidx.core:core:1.17.0:aar \
  androidx.coordinatorlayout:coordinatorlayout:1.3.0:aar androidx.webkit:webkit:1.14.0:aar \
  androidx.drawerlayout:drawerlayout:1.0.0:aar androidx.vectordrawable:vectordrawable:1.1.0:aar \
  androidx.lifecycle:lifecycle-runtime:2.6.2:aar androidx.lifecycle:lifecycle-viewmodel:2.6.2:aar \
  androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.2:aar androidx.savedstate:savedstate:1.2.1:aar \
  androidx.arch.core:core-runtime:2.2.0:aar org.apache.cordova:framework:14.0.1:aar androidx.test:monitor:1.8.0:aar \
  androidx.annotation:annotation-jvm:1.8.1 androidx.collection:collection-jvm:1.4.2 \
  androidx.lifecycle:lifecycle-common:2.6.2 androidx.arch.core:core-common:2.2.0 org.jetbrains.kotlin:kotlin-stdlib:2.0.21; do
  mvn -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy -Dartifact=$a -DoutputDirectory=lib
done
rm -rf aar gen && mkdir -p aar gen classes/com/android/tools
S= P=
for f in lib/*; do
  case $f in
  *.jar) unzip -qo $f -d classes ;;
  *) d=aar/$(basename $f .aar); unzip -qo $f -d $d; unzip -qo $d/classes.jar -d classes
    [ -d $d/res ] && S="$S -S $d/res"
    [ -s $d/R.txt ] && P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml) ;;
  esac
done
sed -i 's/<id name=/<item type="id" name=/;s/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' \
  $(grep -rl '<id name=\|android:lStar"/>' aar)
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res -S $c/res $S -A $c/assets \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.ap_ \
  --custom-package com.getcapacitor.android --extra-packages ${P#:}
cp -r $c/java/. gen
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.prilerio.app\n' \
  $PWD/resources.ap_ $PWD/../src/main/AndroidManifest.xml > classes/com/android/tools/test_config.properties
