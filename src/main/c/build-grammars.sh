#!/usr/bin/env bash
# Builds the make, julia and zig grammars, which no Maven repository serves, and the lua, r and objc grammars
# whose node kinds the parsers read (Maven Central serves other ones), from the C sources in their npm
# packages, each with tree_sitter_grammar.c as its JNI entry, into
# <target>/classes/lib/<arch>-linux-gnu-tree-sitter-<name>.so, where bonede's NativeUtils.loadLib finds them.
# Usage: build-grammars.sh <target dir> <java home>
set -euo pipefail
target=$1 java_home=$2
here=$(cd "$(dirname "$0")" && pwd)
arch=$(uname -m)
mkdir -p "$target/npm-grammars" "$target/classes/lib"
for spec in make:tree-sitter-make@1.1.1 julia:tree-sitter-julia@0.23.1 zig:@tree-sitter-grammars/tree-sitter-zig@1.1.2 \
    lua:@tree-sitter-grammars/tree-sitter-lua@0.4.1 r:@davisvaughan/tree-sitter-r@1.3.0 objc:tree-sitter-objc@3.0.2; do
  name=${spec%%:*} package=${spec#*:}
  out="$target/classes/lib/$arch-linux-gnu-tree-sitter-$name.so"
  [ -f "$out" ] && continue
  dir="$target/npm-grammars/$name"
  mkdir -p "$dir"
  tarball=$(cd "$dir" && npm pack --silent "$package" | tail -1)
  tar xzf "$dir/$tarball" -C "$dir"
  src="$dir/package/src"
  gcc -shared -fPIC -O2 -I"$src" -I"$java_home/include" -I"$java_home/include/linux" \
    -DGRAMMAR="$name" -o "$out" "$src/parser.c" $(ls "$src"/scanner.c 2>/dev/null) "$here/tree_sitter_grammar.c"
done
