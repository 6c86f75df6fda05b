#!/bin/bash
# Builds the native stand-ins in this folder into target/native (x86 or Arm, whichever this is).
set -e
cd "$(dirname "$0")/../.."
JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p target/native
for lib in player:Player sonixlive:SonixLive2; do
  gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" -o "target/native/lib${lib#*:}.so" "stubs/native/${lib%%:*}.c" -lpthread
done
