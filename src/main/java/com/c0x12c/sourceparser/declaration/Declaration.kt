package com.c0x12c.sourceparser.declaration

/** A declaration with 1-based lines; [members] are filled for a type. */
data class Declaration(
    val name: String,
    val kind: String,
    val startLine: Int,
    val nameLine: Int,
    val endLine: Int,
    val isType: Boolean,
    val members: List<DeclaredMember>,
)

data class DeclaredMember(val name: String, val kind: String, val line: Int, val text: String)
