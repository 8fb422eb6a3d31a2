package com.c0x12c.sourceparser.bazel

/** A top-level call of a Starlark file and its keyword arguments. */
data class StarlarkCall(
    val name: String,
    val line: Int,
    val stringArgs: Map<String, String>,
    val boolArgs: Map<String, Boolean>,
    val listArgs: Map<String, List<StarlarkString>>,
)

data class StarlarkString(val value: String, val line: Int)
