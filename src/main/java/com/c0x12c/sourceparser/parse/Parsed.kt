package com.c0x12c.sourceparser.parse

import com.c0x12c.sourceparser.Language
import com.c0x12c.sourceparser.typeref.ParsedTypeRef

/** A type or callable declared in a source file; [relations] are the steps of its body. */
data class ParsedSymbol(
    val id: String,
    val name: String,
    val qualifier: String,
    val kind: String,
    val callable: Boolean,
    val language: String,
    val path: String,
    val startLine: Int,
    val endLine: Int,
    val signature: String,
    val text: String,
    val parameters: List<ParsedParameter> = emptyList(),
    val relations: List<ParsedBlock> = emptyList(),
) {
    /** The qualifier and name joined, or the name alone when there is no qualifier. */
    val qualified: String get() = if (qualifier.isEmpty()) name else "$qualifier.$name"
}

/** A call made inside the callable [symbolId]. */
data class ParsedCall(
    val node: String,
    val name: String,
    val qualifier: String?,
    val receiverHint: String?,
    val arguments: String,
    val line: Int,
    val constructor: Boolean,
    val family: String,
    val qualified: Boolean,
    val symbolId: String? = null,
    val declaredType: String? = null,
    val inferredType: String? = null,
)

data class ParsedParameter(val name: String, val type: String)

/** One step of a callable's body, from its first [line] to [endLine]. */
data class ParsedBlock(
    val line: Int,
    val endLine: Int,
    val kind: String,
    val nodeType: String,
    val detail: String,
    val snippet: String,
)

data class ParsedChunk(
    val id: String,
    val source: String,
    val startLine: Int,
    val endLine: Int,
    val symbolId: String?,
    val symbolName: String?,
    val kind: String,
    val text: String,
)

data class ParsedSource(
    val path: String,
    val language: Language,
    val symbols: List<ParsedSymbol>,
    val calls: List<ParsedCall>,
    val chunks: List<ParsedChunk>,
    val lineCount: Int,
    val partialParse: Boolean,
    val typeReferences: List<ParsedTypeRef>,
    val moduleReferences: List<ParsedTypeRef>,
)
