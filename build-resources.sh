#!/bin/sh
# Unpacks the AARs that Maven copied to target/aars: their classes go to target/classes, their
# resources are compiled with the app's by Debian's aapt into target/dehqonobodtaxi.apk, and the
# androidx R classes that aapt writes are compiled into target/classes (the given R.java stays).
set -e
T=target
rm -rf $T/aar $T/r-gen && mkdir -p $T/aar $T/r-gen $T/classes
RES="-S src/main/res"
PKGS=""
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*' -d $T/classes
  if [ -d "$d/res" ]; then
    # aapt1 does not know the <id name=".."/> tag
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name=\("[^"]*"\)\s*/>|<item type="id" name=\1/>|g' {} +
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/dehqonobodtaxi.apk -J $T/r-gen \
  --extra-packages "${PKGS#:}"
rm $T/r-gen/com/example/dehqonobodtaxi/R.java
javac -nowarn -d $T/classes $(find $T/r-gen -name R.java)
