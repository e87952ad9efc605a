# Run by Maven (antrun, generate-sources) from the project root. Tested: real support library
# AARs on the class path, R classes for the app and each AAR, and the resource APK that
# Robolectric reads. Needs Debian's aapt and android-framework-res.
set -e
t=target
mkdir -p $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res=() pk=()
for a in $t/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; mkdir -p $d; (cd $d && unzip -qo ../$(basename $a))
  [ -f $d/classes.jar ] && (cd $t/classes && unzip -qo ../../$d/classes.jar)
  [ -d $d/res ] && res+=(-S $d/res)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -n "$p" ] && pk+=($p)
done
extra=$(IFS=:; echo "${pk[*]}")
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=teltetro.yemoney.net
P
