#!/bin/bash
# Builds the native libraries for this machine: plugins (the SDK's JNI socket and symlink calls) and
# the stand-in of misc (stubs/native).
set -e
JDK=${1:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
OUT=target/native
mkdir -p "$OUT"
for lib in src/main/jni/plugins.c stubs/native/misc.c; do
	# Built aside and moved in: a device already running keeps the library it mapped.
	gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" -o "$OUT/new.so" "$lib"
	mv "$OUT/new.so" "$OUT/lib$(basename "$lib" .c).so"
done
