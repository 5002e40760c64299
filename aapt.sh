#!/usr/bin/env bash
# Unpacks the AARs' classes into target/(test-)classes, packages resources with aapt into target/resources.ap_, compiles the AARs' R classes.
set -euo pipefail
PKG=com.example.kiotodocumentos T=target
if [ -f $T/aapt.stamp ] && [ -z "$(find pom.xml aapt.sh src/main/AndroidManifest.xml src/main/res -newer $T/aapt.stamp | head -1)" ]; then exit 0; fi
res=() pkgs=()
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for aar in $T/aar/$kind/*.aar; do
    d=${aar%.aar}; rm -rf $d; unzip -qo $aar -d $d
    for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $out; done
    [ $kind = test ] && continue
    [ ! -d $d/res ] || res+=(-S $d/res)
    [ ! -s $d/R.txt ] || pkgs+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
  done
done
find $T/aar/main -path '*/res/values*' -name '*.xml' -exec sed -i -E 's/<id name=("[^"]*") ?\/>/<item type="id" name=\1\/>/; /android:lStar/d' {} +
cp src/main/AndroidManifest.xml $T/AndroidManifest.xml
rm -rf $T/r && mkdir -p $T/r
aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml \
  -S src/main/res "${res[@]}" $([ ! -d src/main/assets ] || echo -A src/main/assets) \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ -J $T/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm $T/r/${PKG//.//}/R.java
sed -i -E 's/^( *public static final int ColorStateListItem_)lStar = (.*)$/&\n\1android_lStar = \2/' $T/r/androidx/core/R.java
javac -nowarn -d $T/classes $(find $T/r -name R.java)
touch $T/aapt.stamp
