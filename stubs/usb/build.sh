#!/usr/bin/env bash
# Builds the stand-in USB library (borgpc.c) into target/native/libborgpc.so with gcc.
set -euo pipefail
cd "$(dirname "$0")/../.."
jdk="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p target/native
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
    -o target/native/libborgpc.so stubs/usb/borgpc.c -lpthread
