package app.parser

import java.util.Collections
import java.util.WeakHashMap

/**
 * Types of a called name, read from its declaration in the same file: the type written on it
 * (declared) and the type its body or initialiser evidently builds (inferred), as a pair.
 */
internal object TypeResolver {
    private val typeFields = listOf("type", "return_type", "result")
    private val writtenTypes = setOf("user_type", "nullable_type", "type_identifier", "type_annotation")
    private val namePattern = Regex("[\\w.:]+")
    private val declarations = Collections.synchronizedMap(WeakHashMap<SourceReader, Map<String, List<SyntaxNode>>>())

    /** The types of the declaration named by [calleeNode]'s text, or null when the file has none. */
    fun lookupType(source: SourceReader, calleeNode: SyntaxNode) = resolveCall(source, calleeNode, null, source.text(calleeNode))

    /**
     * The types of the declaration of [calleeName] that [call] reaches; among same-named
     * declarations the one whose parameters match the arguments in [argsNode] wins.
     */
    fun resolveCall(source: SourceReader, call: SyntaxNode, argsNode: SyntaxNode?, calleeName: String): Pair<String?, String?>? {
        val candidates = declarationsOf(source)[calleeName] ?: return null
        val arguments = argsNode?.let { countOf(it) }
        val declaration = candidates.firstOrNull { arguments == null || parametersOf(it)?.let(::countOf) == arguments } ?: candidates.first()
        val declared = typeFields.firstNotNullOfOrNull { declaration.field(it) }
            ?: declaration.childList().firstOrNull { it.type in writtenTypes }
            ?: declaration.firstChild("variable_declaration")?.childList()?.firstOrNull { it.type in writtenTypes }
        return Pair(declared?.let { typeName(source, it) }, initializerOf(declaration)?.let { builtType(source, it) })
    }

    /** Named declarations of the file by name: nodes whose `name` field, or first name-like child, spells it. */
    private fun declarationsOf(source: SourceReader) = declarations.getOrPut(source) {
        source.root.descendants()
            .filter { it.type.endsWith("declaration") || it.type.endsWith("definition") || it.type.endsWith("_item") || it.type.endsWith("_spec") }
            .mapNotNull { node ->
                val name = node.field("name") ?: node.children.firstOrNull { it.type in LanguageRules.typeKinds() }
                    ?: node.firstChild("variable_declaration", "variable_declarator")?.let { it.field("name") ?: it.firstChild() }
                name?.let { source.text(it) to node }
            }
            .groupBy({ it.first }, { it.second })
    }

    private fun parametersOf(declaration: SyntaxNode) =
        declaration.field("parameters") ?: declaration.children.firstOrNull { "parameter" in it.type }

    /** Arguments or parameters in a list, looking through one wrapping list such as Kotlin's call suffix. */
    private fun countOf(list: SyntaxNode): Int {
        val inner = list.children.singleOrNull()?.takeIf { it.type.endsWith("arguments") } ?: list
        return inner.children.count { !it.isExtra && it.type != "annotated_lambda" }
    }

    private fun initializerOf(declaration: SyntaxNode): SyntaxNode? {
        val body = declaration.field("value") ?: declaration.field("body")
            ?: declaration.firstChild("function_body", "variable_declarator")?.let { it.field("value") ?: it }
            ?: declaration.children.lastOrNull()?.takeIf { declaration.type == "property_declaration" }
            ?: return null
        // A block body builds what its first `return` gives.
        val expression = if (body.children.size == 1) body.children.first() else body
        return if ("block" in expression.type || "body" in expression.type) {
            expression.descendants().firstOrNull { it.type.startsWith("return") || it.type == "jump_expression" }?.children?.lastOrNull()
        } else {
            expression
        }
    }

    /** The type an expression builds: a `new`, a composite literal, or a call of a capitalised name. */
    private fun builtType(source: SourceReader, expression: SyntaxNode): String? {
        val typeNode = when {
            "new" in expression.type || "creation" in expression.type || "instance" in expression.type ->
                expression.field("constructor") ?: expression.field("type") ?: expression.firstChild("type_identifier", "user_type")
            expression.type == "composite_literal" || expression.type == "struct_expression" ->
                expression.field("type") ?: expression.field("name")
            expression.type == "call_expression" || expression.type == "call" ->
                (expression.field("function") ?: expression.firstChild())
                    ?.takeIf { it.type in LanguageRules.typeKinds() && source.text(it).first().isUpperCase() }
            else -> null
        }
        return typeNode?.let { typeName(source, it) }
    }

    /** A written type as a name: `: Widget?` and `*Widget` give `Widget`; a type spelled out in full gives null. */
    private fun typeName(source: SourceReader, node: SyntaxNode) =
        LanguageRules.nameText(source, node).trim(':', ' ', '*', '&', '?').takeIf { namePattern.matches(it) }
}
