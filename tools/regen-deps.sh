#!/usr/bin/env bash
# Regenerate the flattened dependency list (deps/flat.txt), the aapt overlay order (deps/res-order.txt) and the
# <dependency> block of pom.xml (between deps:begin and deps:end) from deps/roots.txt (+ deps/forced.txt pins).
# Gradle-like: highest version wins. Needs MAVEN_REPO_URL set to Maven Central's base URL.
set -euo pipefail
cd "$(dirname "$0")/.."
RES_ORDER=deps/res-order.txt python3 tools/resolve.py deps/roots.txt deps/forced.txt > deps/flat.txt
python3 tools/deps2xml.py deps/flat.txt > target-deps.xml
python3 - <<'PY'
import re
p = open('pom.xml').read()
d = open('target-deps.xml').read()
p = re.sub(r'(<!-- deps:begin[^\n]*\n).*?(\s*<!-- deps:end -->)', lambda m: m.group(1) + d.rstrip('\n') + m.group(2), p, flags=re.S)
open('pom.xml', 'w').write(p)
PY
rm target-deps.xml
echo "pom.xml regenerated: $(grep -c '<dependency>' pom.xml) dependencies"
