package com.c0x12c.sourceparser.usage

/** A place in a source file: 0-based [line] and [column]. */
data class UsagePlace(val line: Int, val column: Int)

enum class UsageKind { REFERENCE, CALL, NEW, DECLARATION, IMPORT, WRITE, TYPE }

/**
 * How a place is used, the qualified name of the declaration it sits in ([heading]), its line's
 * text, the name it calls or declares, and the byte offset of the call it belongs to ([argPos]).
 */
data class UsageSite(
    val kind: UsageKind,
    val heading: String?,
    val line: String,
    val name: String? = null,
    val argPos: Int? = null,
)

/** The identifier at a place, the name of its receiver, and whether it is where it is declared. */
data class MemberPlace(val name: String, val receiver: String?, val isDefinition: Boolean)
