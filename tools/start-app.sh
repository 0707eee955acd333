#!/usr/bin/env bash
# Starts the stand-ins of stubs/, launches MainActivity under Robolectric pointed at them and prints
# what the screen shows; each argument is a label to tap next, printing the screen after each tap.
# Arguments -Dname=value set the app's settings (system properties), e.g. -Dmwa.wallet=absent.
# Where native graphics run (x86_64), PNGs of the screens go to target/screenshots/.
#   bash tools/start-app.sh [-Dname=value ...] [label ...]      e.g. bash tools/start-app.sh Vault "Connect wallet"
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/install-system-deps.sh
settings=() labels=()
for arg in "$@"; do case "$arg" in -D*) settings+=("$arg") ;; *) labels+=("$arg") ;; esac; done
clicks=$(IFS=';'; echo "${labels[*]}")
graphics=()
[ "$(uname -m)" = x86_64 ] && graphics=(-Drobolectric.graphicsMode=NATIVE "-Dscreenshot.dir=$PWD/target/screenshots")
log=$(mktemp)
if mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "-Dclicks=$clicks" "${settings[@]}" "${graphics[@]}" > "$log" 2>&1; then
  sed -n '/^=== /,/^\(\[\|Tests run\)/p' "$log" | grep -v '^\(\[\|Tests run\)'
else
  cat "$log"; exit 1
fi
