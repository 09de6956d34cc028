#!/usr/bin/env bash
# Build step (process-classes): compiles the native stand-in stubs/native/*.c into
# target/native/libvideo_feed_NativeInterface.so, found through java.library.path.
set -euo pipefail
base="$(cd "$(dirname "$0")/.." && pwd)"
java_home="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
mkdir -p "$base/target/native"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$base/target/native/libvideo_feed_NativeInterface.so" "$base"/stubs/native/*.c -lpthread
