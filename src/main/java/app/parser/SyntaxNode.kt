package app.parser

import com.c0x12c.sourceparser.usage.UsagePlace

/** The files name the same node both ways. */
typealias Node = SyntaxNode

/**
 * One node of a parse tree, built once per parse so that each tree node is one object with its
 * parent; callers compare nodes with `===`. Lines are 1-based, offsets are UTF-8 byte offsets. The
 * callers use several spellings of each member, so each is kept as a one-line alias.
 */
class SyntaxNode(
    val type: String,
    @get:JvmName("namedFlag") val isNamed: Boolean,
    @get:JvmName("extraFlag") val isExtra: Boolean,
    val hasError: Boolean,
    val fieldName: String?,
    val startByte: Int,
    val endByte: Int,
    val startLine: Int,
    val endLine: Int,
    val parent: SyntaxNode?,
) {
    /** All children, anonymous tokens included. */
    internal val all = mutableListOf<SyntaxNode>()

    /** Named children, extras such as comments included. */
    val children: List<SyntaxNode> by lazy { all.filter { it.isNamed } }

    /** An expression-like child: a named node that is not an extra such as a comment. */
    val isExpression: Boolean get() = isNamed && !isExtra

    fun type() = type
    fun kind() = type
    fun parent() = parent
    fun startLine() = startLine
    fun line() = startLine
    fun endLine() = endLine
    fun startByte() = startByte
    fun startOffset() = startByte
    fun start() = startByte
    fun valueStart() = startByte
    fun endByte() = endByte
    fun endOffset() = endByte
    fun end() = endByte
    fun isNamed() = isNamed
    fun isExtra() = isExtra
    fun fieldName() = fieldName
    fun isComment() = "comment" in type

    fun children() = children
    fun namedChildren() = children
    fun childList(): List<SyntaxNode> = children
    fun childNodes(): List<SyntaxNode> = all
    fun childSequence() = all.asSequence()
    fun firstChild() = children.firstOrNull()
    fun firstNamedChild() = children.firstOrNull()
    fun nextSibling() = parent?.all?.let { it.getOrNull(it.indexOf(this) + 1) }

    /** First child, anonymous or not, of one of [types]. */
    fun firstChild(vararg types: String) = all.firstOrNull { it.type in types }
    fun findChild(vararg types: String) = firstChild(*types)
    fun firstChildOfType(vararg types: String) = firstChild(*types)
    fun childOfType(vararg types: String) = firstChild(*types)
    fun childOfKind(vararg types: String) = firstChild(*types)

    /** First child under the field [name]. */
    fun field(name: String) = all.firstOrNull { it.fieldName == name }
    fun child(name: String) = field(name)
    fun childByField(name: String) = field(name)
    fun childByFieldName(name: String) = field(name)
    fun find(name: String) = field(name)

    /** Every named child under the field [name]; a field over a list also tags its separators, which are left out. */
    fun fields(name: String) = children.filter { it.fieldName == name }
    fun fieldNames(name: String) = fields(name)
    fun findAll(name: String) = fields(name)
    fun childrenByField(name: String) = fields(name)

    /** First child whose field or type is one of [names]. */
    fun childByAnyField(vararg names: String) = all.firstOrNull { it.fieldName in names || it.type in names }

    /** This node and all below it, in pre-order. */
    fun descendants(): Sequence<SyntaxNode> = sequence {
        val stack = ArrayDeque(listOf(this@SyntaxNode))
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            yield(node)
            for (i in node.all.indices.reversed()) stack.addLast(node.all[i])
        }
    }

    /** The parents of this node, nearest first. */
    fun ancestors(): Sequence<SyntaxNode> = generateSequence(parent) { it.parent }

    /** The deepest node that holds the byte [offset]. */
    fun descendantAt(offset: Int): SyntaxNode {
        var node = this
        while (true) node = node.all.firstOrNull { offset >= it.startByte && offset < it.endByte } ?: return node
    }
    fun nodeAt(offset: Int) = descendantAt(offset)

    override fun toString() = "$type[$startLine:$startByte-$endByte]"
}

/** A parsed file: its tree and the UTF-8 bytes the node offsets point into. */
class SourceReader(private val bytes: ByteArray, val root: SyntaxNode) {
    val hasErrors: Boolean get() = root.hasError

    fun root() = root
    fun rootNode() = root
    fun hasErrors() = hasErrors

    fun slice(startByte: Int, endByte: Int): String {
        val start = startByte.coerceIn(0, bytes.size)
        return String(bytes, start, endByte.coerceIn(start, bytes.size) - start, Charsets.UTF_8)
    }
    fun textBetween(startByte: Int, endByte: Int) = slice(startByte, endByte)
    fun text(node: SyntaxNode) = slice(node.startByte, node.endByte)
    fun textOf(node: SyntaxNode) = text(node)
    fun read(node: SyntaxNode) = text(node)

    /** The node's first line, whitespace compacted, capped at [max] characters. */
    fun snippet(node: SyntaxNode, max: Int = 120) =
        text(node).lineSequence().first().replace(whitespace, " ").trim().take(max)
    fun signature(node: SyntaxNode) = snippet(node)

    private companion object {
        val whitespace = Regex("\\s+")
    }
}

/** Maps between places, character offsets and the UTF-8 byte offsets of [text]. */
class OffsetMapper(text: String) {
    private val bytes = text.toByteArray(Charsets.UTF_8)
    private val lines = text.split('\n')
    /** Byte offset of each line's start, worked out once for all places. */
    private val lineStarts = lines.runningFold(0) { start, line -> start + line.toByteArray(Charsets.UTF_8).size + 1 }

    fun charOffset(byteOffset: Int) = String(bytes, 0, byteOffset.coerceIn(0, bytes.size), Charsets.UTF_8).length

    /** Byte offset of a 0-based line and column, or null when the place lies outside the text. */
    fun offsetOf(place: UsagePlace): Int? {
        val line = lines.getOrNull(place.line) ?: return null
        if (place.column < 0 || place.column > line.length) return null
        return lineStarts[place.line] + line.substring(0, place.column).toByteArray(Charsets.UTF_8).size
    }
}
