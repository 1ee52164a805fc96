#!/bin/bash
# Lists in build/waiting.txt the source files added since the first commit (src/main/java and
# stubs/) that the build leaves out until the first commit's files they need are built; the
# files named on the command line are kept in the build.
cd "$(dirname "$0")/.."
FIRST=2cbf4202bb4906edf403ed7fe5e19aa2fc41fadf
{ (cd src/main/java && find . -name '*.java' -o -name '*.kt' | sed 's|^\./||' | sort | while read f; do
    git cat-file -e "$FIRST:src/main/java/$f" 2>/dev/null || echo "$f"; done)
  (cd stubs && find . \( -name '*.java' -o -name '*.kt' \) -not -path './backend/*' | sed 's|^\./||' | sort); } |
  grep -vxF -f <(printf '%s\n' "$@" | sed '/^$/d'; echo '//none//') > build/waiting.txt
wc -l < build/waiting.txt
