#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to $1/aars, puts their classes into
# $1/classes and makes R and the resource package with Debian's aapt.
set -e
T="$1"; FW="$2"; ROOT="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$T/classes" "$T/generated-sources/r"
RES=(); PKGS=()
for aar in "$T"/aars/*.aar; do
  d="${aar%.aar}"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  fi
  [ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" -d "$T/classes" -x "META-INF/*" || [ $? -eq 11 ]; }
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES+=(-S "$d/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ -f "$d/R.txt" ] && [ -s "$d/R.txt" ] && PKGS+=("$pkg")
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
mkdir -p "$ROOT/src/main/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${RES[@]}" \
  -A "$ROOT/src/main/assets" -I "$FW" -J "$T/generated-sources/r" \
  ${EXTRA:+--extra-packages "$EXTRA"} -F "$T/resources.ap_"
