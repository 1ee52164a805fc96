#!/bin/bash
# Compiles every source file (unbuilt.txt ignored) in its own build folder and prints the errors.
#   bash build/check.sh NAME [FILTER]   -> errors in /tmp/check-NAME/{kotlin,java}.txt
# Kotlin errors come first; while Kotlin fails, javac runs on the Java files alone, so its errors
# about Kotlin-declared classes are noise.
N=${1:-me}; D=/tmp/check-$N; mkdir -p $D; : > /tmp/none.txt
cd "$(dirname "$0")/.."
mvn -o -B compile -Dunbuilt.file=/tmp/none.txt -Dwaiting.file=/tmp/none.txt -Dbuild.dir=$D/t > $D/mvn.log 2>&1
grep -E '^\[ERROR\] .*\.kt' $D/mvn.log | sed 's|^\[ERROR\] [^ ]*/t/src/||' | sort -u > $D/kotlin.txt
if [ -s $D/kotlin.txt ]; then
  [ -f $D/cp.txt ] || mvn -o -q dependency:build-classpath -Dmdep.outputFile=$D/cp.txt > /dev/null
  find $D/t/src $D/t/generated-sources/r -name '*.java' > $D/files.txt
  javac -nowarn -Xmaxerrs 100000 -XDshould-stop.ifError=FLOW -encoding UTF-8 -proc:none -d $D/jout \
    -cp "$D/t/classes:$(cat $D/cp.txt)" @$D/files.txt 2>&1 | grep -E '\.java:[0-9]+: error' | sed "s|^$D/t/src/||" > $D/java.txt
else
  grep -E '^\[ERROR\] .*\.java' $D/mvn.log | sed 's|^\[ERROR\] [^ ]*/t/src/||' | sort -u > $D/java.txt
fi
echo "kotlin errors: $(wc -l < $D/kotlin.txt)  java errors: $(wc -l < $D/java.txt)"
if [ -n "$2" ]; then grep -h -- "$2" $D/kotlin.txt $D/java.txt | head -300; fi
