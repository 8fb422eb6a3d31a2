package app.parser

/**
 * Reads a Starlark (Python grammar) value as text: a string literal, a `+` concatenation of
 * resolvable parts, or a name bound at the file's top level to a resolvable value.
 */
internal object ValueResolver {
    fun resolve(reader: SourceReader, node: SyntaxNode): String? = resolve(reader, node, 0)

    private fun resolve(reader: SourceReader, node: SyntaxNode, depth: Int): String? {
        // A name bound to itself, directly or not, stops here.
        if (depth > 16) return null
        return when (node.type) {
            "string" -> if (node.children.any { it.type == "interpolation" }) null
                else node.children.filter { it.type == "string_content" }.joinToString("") { reader.text(it) }
            "concatenated_string" -> node.children.map { resolve(reader, it, depth + 1) ?: return null }.joinToString("")
            "binary_operator" -> if (node.field("operator")?.let(reader::text) != "+") null else {
                val left = node.field("left")?.let { resolve(reader, it, depth + 1) } ?: return null
                node.field("right")?.let { resolve(reader, it, depth + 1) }?.let { left + it }
            }
            "parenthesized_expression" -> node.firstChild()?.let { resolve(reader, it, depth + 1) }
            "identifier" -> reader.root.children
                .mapNotNull { statement -> statement.firstChild()?.takeIf { it.type == "assignment" } }
                .lastOrNull { it.field("left")?.let(reader::text) == reader.text(node) }
                ?.field("right")?.let { resolve(reader, it, depth + 1) }
            else -> null
        }
    }
}
