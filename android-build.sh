#!/bin/sh
# What Android's Gradle plugin does before compiling, for this Maven build (run from pom.xml):
# each AAR that Maven copied to target/aar gives its classes.jar to target/classes, and its R
# class, generated from its R.txt, compiled beside them; Debian's aapt packages the manifest
# and res/ into target/resources.ap_ for Robolectric.
set -e
cd target
for a in aar/*.aar; do
  n=$(basename "$a" .aar)
  rm -rf x
  unzip -qo "$a" classes.jar R.txt AndroidManifest.xml -d x 2>/dev/null || true
  unzip -qo x/classes.jar -d classes -x 'META-INF/*'
  [ -s x/R.txt ] || continue
  p=$(grep -o 'package="[^"]*"' x/AndroidManifest.xml | cut -d'"' -f2)
  mkdir -p "r/$n"
  awk -v p="$p" 'BEGIN { print "package " p "; public final class R {" }
    $2 != t { if (t != "") print "}"; t = $2; print "public static final class " t " {" }
    { v = $4; for (i = 5; i <= NF; i++) v = v " " $i; print "public static " $1 " " $3 " = " v ";" }
    END { if (t != "") print "}"; print "}" }' x/R.txt > "r/$n/R.java"
done
javac -nowarn -d classes r/*/R.java
cd ..
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
