/*
 * Records for a Makefile's variable assignments and for its targets with prerequisites and recipe
 * lines.
 */
package com.c0x12c.sourceparser.make

data class MakeAssignment(val name: String, val operator: String, val values: List<String>, val line: Int)

data class MakeTarget(
    val name: String,
    val line: Int,
    val recipe: List<String>,
    val description: String?,
    val prerequisites: List<String>,
)
