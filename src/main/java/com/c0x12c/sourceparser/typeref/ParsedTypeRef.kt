package com.c0x12c.sourceparser.typeref

/** An import (kind "import") or a reference to a type name, at its 1-based [line]. */
data class ParsedTypeRef(val kind: String, val name: String, val qualifier: String?, val line: Int)
