/*
 * A nox session and whether it runs by default.
 */
package com.c0x12c.sourceparser.nox

data class NoxSession(val name: String, val line: Int, val description: String?, val enabledByDefault: Boolean)
