/*
 * One recipe read from a justfile, with its commands and parameter names.
 */
package com.c0x12c.sourceparser.just

data class JustRecipe(
    val name: String,
    val line: Int,
    val commands: List<String>,
    val comment: String?,
    val parameters: List<String>,
)
