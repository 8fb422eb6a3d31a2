/*
 * Collects the plain names that a syntax node declares. `declaredNames` looks for a name-bearing
 * child by trying several fields in a fixed order, then a child of a listed kind, and then
 * branches on that child's kind. Most branches pass the child's source text through
 * `toIdentifier`, which reduces a qualified or prefixed expression to its last bare segment or
 * rejects it. The declarator kinds instead return the text of the first identifier they contain,
 * without that reduction.
 */
@file:JvmName("DeclaredNames")

package app.parser

private val selfKeywords =
    setOf("this", "self", "\$this", "super", "Self")

/**
 * Reduces text to its last segment. For example, " obj?.$field! " is trimmed, split at "?." into
 * "obj" and "$field!", then loses "$" and the trailing "!" to give "field". The result is null
 * unless it matches `LanguageRules.IDENTIFIER`.
 */
fun toIdentifier(value: String): String? {
    val trimmed = value.trim()
    // Every self-reference keyword, including "super", comes back as "this", and this check runs
    // before any splitting.
    if (trimmed in selfKeywords) return "this"

    // Call and index expressions are rejected outright, not reduced to a segment.
    if (trimmed.contains('(') || trimmed.contains('[')) return null

    val shortName =
        trimmed
            .split(".", "->", "::", "?.")
            .last()
            .trim()
            .removePrefix("@")
            .removePrefix("$")
            .removePrefix("&")
            .removePrefix("*")
            .trimEnd('!', '?')

    return shortName.takeIf { it.matches(LanguageRules.IDENTIFIER) }
}

fun declaredNames(node: SyntaxNode, reader: SourceReader): List<String> {
    // A parameter declaration can carry several name fields. If none of them yields an identifier,
    // the general lookup below still runs.
    if (node.kind() == "parameter_declaration") {
        val multiNames =
            node.fields("name").mapNotNull { toIdentifier(reader.textOf(it)) }
        if (multiNames.isNotEmpty()) return multiNames
    }

    // The first non-null candidate wins. If every candidate is missing, the node declares nothing.
    val nameNode =
        node.field("name")
            ?: node.field("declarator")
            ?: node.field("pattern")
            ?: node.field("left")
            ?: node.childOfKind(
                "variable_declaration",
                "simple_identifier",
                "identifier",
                "property_element",
                "variable_name",
            )
            ?: return emptyList()

    return when (nameNode.kind()) {
        "init_declarator",
        "reference_declarator",
        "pointer_declarator",
        "array_declarator" -> {
            // The first matching descendant is taken verbatim, without `toIdentifier`.
            val found =
                nameNode.descendants().firstOrNull {
                    it.kind() == "identifier" || it.kind() == "field_identifier"
                }
            listOfNotNull(found?.let { reader.textOf(it) })
        }

        "pattern" -> {
            // Uses the first child when no bound identifier field exists.
            val bound = nameNode.field("bound_identifier") ?: nameNode.firstChild()
            listOfNotNull(bound?.let { toIdentifier(reader.textOf(it)) })
        }

        "variable_declaration" -> declaredNames(nameNode, reader)

        "directly_assignable_expression" -> listOfNotNull(toIdentifier(reader.textOf(nameNode)))

        "property_element" ->
            listOfNotNull(
                nameNode
                    .field("name")
                    ?.let { toIdentifier(reader.textOf(it)) },
            )

        "expression_list" ->
            nameNode.children().mapNotNull { toIdentifier(reader.textOf(it)) }

        else -> {
            // Uses a nested name field when present, otherwise the whole node's text.
            val named = nameNode.field("name") ?: nameNode
            listOfNotNull(toIdentifier(reader.textOf(named)))
        }
    }
}
