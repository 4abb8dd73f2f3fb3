#!/bin/sh
# Builds libopustool.so, libvalrera-jpeg.so and libvalrera-png.so into $1.
# Needs gcc, pkg-config, a JDK and Debian's libopus-dev libogg-dev libopusfile-dev libopusenc-dev
# libturbojpeg0-dev libimagequant-dev libpng-dev.
set -e
out=${1:?usage: build.sh <outdir>}
src=$(cd "$(dirname "$0")" && pwd)
if [ -z "$JAVA_HOME" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$out"
lib() {
    name=$1; shift
    pkgs=$1; shift
    gcc -shared -fPIC -O2 -std=gnu99 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
        $(pkg-config --cflags $pkgs) "$@" -o "$out/lib$name.so" $(pkg-config --libs $pkgs) -lpthread
}
lib opustool "libopusenc opusfile opus ogg" "$src/opustool/opustool.c"
lib valrera-jpeg "libturbojpeg" "$src/valrera-jpeg/valrera-jpeg.c"
lib valrera-png "imagequant libpng" "$src/valrera-png/valrera-png.c"
