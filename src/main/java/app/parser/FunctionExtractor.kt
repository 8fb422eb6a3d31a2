/*
 * Turns syntax-tree nodes into named function matches for many languages and then derives each
 * function's kind and its parameter list. parseFunction is the entry point: it sends nodes the
 * language lists as functions to parseLanguageFunction and, for the JavaScript family, other nodes
 * to parseJavaScriptFunction. It then keeps only matches whose names pass the naming rules.
 * classifyKind and parameters work on an accepted NameMatch, and every extracted name or type
 * comes from the SourceReader text of the nodes involved.
 */
package app.parser

import com.c0x12c.sourceparser.Language
import com.c0x12c.sourceparser.parse.ParsedParameter

internal class FunctionExtractor(
    private val language: Language,
    private val source: SourceReader
) {
    /**
     * Returns null when the node is not a function form for this language, when the branch cannot
     * find a name, or when the name fails the checks below.
     */
    fun parseFunction(node: SyntaxNode): NameMatch? {
        val match = when {
            node.type in language.functions -> parseLanguageFunction(node)
            language.family == "js" -> parseJavaScriptFunction(node)
            else -> null
        } ?: return null

        return match.takeIf {
            // A name is kept if it matches the general name pattern or fits one of these
            // exceptions: a Kotlin backtick name of at least three characters such as `my test`, a
            // name starting with "~" or "operator", or a Make target that matches the target
            // pattern.
            LanguageRules.nameRegex().matches(it.name) ||
                (language == Language.KOTLIN && it.name.length >= 3 && it.name.first() == '`' && it.name.last() == '`') ||
                it.name.startsWith("~") ||
                it.name.startsWith("operator") ||
                language == Language.MAKE && LanguageRules.makeTargetRegex().matches(it.name)
        }
    }

    private fun parseLanguageFunction(node: SyntaxNode): NameMatch? {
        // For a Go method the receiver is the first type_identifier anywhere under the receiver
        // field, so for `func (s *Server) Run()` the receiver is "Server". For every other node it
        // stays null.
        val receiver = if (language == Language.GO && node.type == "method_declaration") {
            node.field("receiver")?.descendants()?.firstOrNull { it.type == "type_identifier" }?.let { source.text(it) }
        } else {
            null
        }
        return when {
            node.type == "init_declaration" -> NameMatch(node, "init", receiver, findBody(node), null)
            node.type == "deinit_declaration" -> NameMatch(node, "deinit", receiver, findBody(node), null)
            node.type == "secondary_constructor" -> NameMatch(node, "constructor", receiver, findBody(node), node.firstChild("function_value_parameters"))
            node.type == "function_definition" && language in listOf(Language.C, Language.CPP, Language.OBJC) -> {
                val declarator = node.field("declarator") ?: return null
                val declared = declaredName(declarator) ?: return null
                val functionDeclarator = declarator.descendants().firstOrNull { it.type == "function_declarator" }
                // A scope found in the declarator, such as the class in `Foo::bar`, takes the
                // place of the receiver.
                NameMatch(node, declared.first, declared.second ?: receiver, node.field("body"), functionDeclarator?.field("parameters"))
            }
            node.type == "function_declaration" && language == Language.LUA -> {
                val name = node.field("name") ?: return null
                // The leaf under the "field" or "method" field becomes the name, and the "table"
                // field, when present, becomes the receiver.
                val leaf = name.field("field") ?: name.field("method") ?: name
                NameMatch(node, source.text(leaf), name.field("table")?.let { source.text(it) }, findBody(node), findParameters(node))
            }
            node.type == "function_definition" && language == Language.R -> {
                // In R a function is named by the other side of the assignment operator it belongs to
                val assignment = node.parent?.takeIf { it.type == "binary_operator" } ?: return null
                // If the function is the right-hand side, the name is on the left, as in `f <-
                // function(x)`. Otherwise the name is on the right, as in `function(x) -> f`. Only
                // identifiers and strings count, and their quotes or backticks are trimmed.
                val nameNode = (if (node.fieldName == "rhs") assignment.field("lhs") else assignment.field("rhs")) ?: return null
                if (nameNode.type != "identifier" && nameNode.type != "string") return null
                NameMatch(node, source.text(nameNode).trim('"', '\'', '`'), receiver, node.field("body"), node.field("parameters"))
            }
            node.type == "function_definition" && language == Language.JULIA -> parseCallAssignment(node, receiver)
            node.type == "assignment" && language == Language.JULIA -> parseCallAssignment(node, receiver)
            node.type == "rule" -> {
                val name = node.firstChild("targets")?.firstChild("word")?.let { source.text(it) } ?: return null
                NameMatch(node, name, null, node.firstChild("recipe"), null)
            }
            node.type == "function_signature" -> {
                // When a method_signature wraps the signature, the sibling search starts from that
                // wrapper so that the function_body after it is found.
                val signatureNode = node.parent?.takeIf { it.type == "method_signature" } ?: node
                // The body follows the signature as its next sibling
                val body = signatureNode.parent?.namedChildren()
                    ?.let { siblings -> siblings.getOrNull(siblings.indexOf(signatureNode) + 1) }
                    ?.takeIf { it.type == "function_body" }
                NameMatch(node, source.text(node.field("name") ?: return null) ?: return null, receiver, body, node.firstChild("formal_parameter_list"))
            }
            node.type == "method_definition" && language == Language.OBJC -> NameMatch(node, source.text(node.firstChild("identifier") ?: return null) ?: return null, receiver, findBody(node), null)
            else -> {
                // Kotlin takes its name from the first simple_identifier child. Other languages
                // read it from the "name" field through the shared name-text rule.
                val name = if (language == Language.KOTLIN) node.firstChild("simple_identifier")?.let { source.text(it) } else extractName(node.field("name") ?: return null)
                NameMatch(node, name ?: return null, receiver, findBody(node), findParameters(node))
            }
        }
    }

    private fun parseJavaScriptFunction(node: SyntaxNode): NameMatch? {
        // Handles a function value bound to a name, such as an object pair, a variable declarator,
        // an assignment or a class field. The bound value must be one of FUNCTION_NODE_TYPES.
        val value = node.field("value") ?: node.field("right") ?: return null
        if (value.type !in FUNCTION_NODE_TYPES) return null
        val name = when (node.type) {
            "pair" -> node.field("key")?.let { source.text(it) }?.trim('"', '\'')
            "variable_declarator" -> node.field("name")?.takeIf { it.type == "identifier" }?.let { source.text(it) }
            "assignment_expression" -> node.field("left")?.let { if (it.type == "member_expression") it.field("property")?.let { property -> source.text(property) } else source.text(it) }
            "public_field_definition", "field_definition" -> (node.field("name") ?: node.field("property"))?.let { source.text(it) }
            else -> null
        } ?: return null
        if (!LanguageRules.nameRegex().matches(name)) return null
        // If the value has no body field, the whole value is used as the body. The "parameter"
        // fallback covers a single parameter written without parentheses.
        return NameMatch(node, name, null, value.field("body") ?: value, value.field("parameters") ?: value.field("parameter"))
    }

    private fun findBody(node: SyntaxNode): SyntaxNode? = node.field("body") ?: node.firstChild(
        "function_body", "block", "statement_block", "compound_statement", "body_statement"
    )

    private fun findParameters(node: SyntaxNode): SyntaxNode? = node.field("parameters") ?: node.firstChild(
        "function_value_parameters", "parameters", "formal_parameters", "parameter_list", "method_parameters"
    )

    /**
     * The third fallback looks among the nodes under the "name" field for a type-shaped node.
     */
    private fun findType(node: SyntaxNode): SyntaxNode? = node.field("type") ?: node.firstChild(
        "user_type", "type_annotation", "nullable_type"
    ) ?: node.fieldNames("name").firstOrNull { it.type == "user_type" || it.type == "type_annotation" || it.type == "optional_type" }

    // Walks down a C-family declarator (at most 12 levels) to the declared name and its enclosing scope, if any
    private fun declaredName(start: SyntaxNode?): Pair<String, String?>? {
        // Each pass either returns a name or steps one level deeper. If no name is reached within
        // the 12 passes, the result is null.
        var node: SyntaxNode? = start
        repeat(12) {
            val current = node ?: return null
            when (current.type) {
                "identifier", "destructor_name", "operator_name", "type_identifier", "field_identifier" -> return source.text(current) to null
                "qualified_identifier" -> {
                    val name = current.field("name") ?: return null
                    val nested = if (name.type == "qualified_identifier") declaredName(name) else null
                    // For `ns::Foo<int>::bar` the scope text "ns::Foo<int>" becomes "Foo" (the
                    // part after the last "::" and before '<'), and "bar" is the name.
                    val scope = current.field("scope")?.let { source.text(it)?.substringAfterLast("::")?.substringBefore('<') }
                    // When the name is itself qualified, the recursion's inner scope is preferred
                    // and the outer scope is used only if the inner one is absent.
                    return nested?.let { it.first to (it.second ?: scope) } ?: (source.text(name) to scope)
                }
                "template_function" -> node = current.field("name")
                else -> node = current.field("declarator") ?: current.namedChildren().firstOrNull { !it.isExtra && it.type !in setOf("parameter_list", "type_qualifier") }
            }
        }
        return null
    }

    /**
     * Outside a declared construct (not [nested]) everything is a "function"; inside, a name equal to
     * the owner or listed as a language constructor is a "constructor".
     */
    fun classifyKind(match: NameMatch, owner: String, nested: Boolean): String {
        return when {
            !nested -> "function"
            // The node type is checked before the name, so an init or secondary constructor counts
            // as a constructor whatever it is called.
            match.node.type in CONSTRUCTOR_NODE_TYPES -> "constructor"
            match.name in language.constructors || match.name == owner -> "constructor"
            else -> "method"
        }
    }

    fun parameters(match: NameMatch): List<ParsedParameter> {
        val nameNode = match.nameNode
        val nodes = when {
            // Swift reads "parameter" children straight from the function node. Other languages
            // use the match's node list, and a lone identifier counts as a single parameter.
            language == Language.SWIFT -> match.node.namedChildren().filter { it.type == "parameter" }
            nameNode == null -> emptyList()
            nameNode.type == "identifier" -> listOf(nameNode)
            else -> nameNode.namedChildren().filter { !it.isExtra }
        }
        return nodes
            .flatMap { node ->
                val raw = if (node.type in LanguageRules.parameterSkipTypes() || node.type == "variable_name") {
                    listOf(source.text(node))
                } else {
                    declaredNames(node, source).ifEmpty {
                        // When no declared names are found, the node's first qualifying child
                        // after its first child is used as a fallback.
                        listOfNotNull(node.childSequence().drop(1).firstOrNull { it.type in LanguageRules.parameterSkipTypes() || it.type == "variable_name" }?.let { source.text(it) })
                    }
                }
                // The type text loses a leading ':' and surrounding spaces. It is cut to 120
                // characters and is empty when no type node exists.
                val type = findType(node)?.let { source.text(it) }?.removePrefix(":")?.trim().orEmpty()
                // PHP names always carry a '$', so a name "x" becomes "$x".
                raw.map { name -> ParsedParameter(if (language == Language.PHP && !name.startsWith("$")) "\$$name" else name, type.take(120)) }
            }
            .filterNot { (language == Language.PYTHON && it.name in IMPLICIT_RECEIVER_NAMES) || (language == Language.RUST && it.name == "self") }
            .take(30)
    }

    // Julia functions are named by the call expression in their signature or on the left of a short-form assignment
    private fun parseCallAssignment(node: SyntaxNode, receiver: String?): NameMatch? {
        val call = if (node.type == "assignment") {
            // The short form `f(x) = x + 1` needs a call_expression as its first named child. The
            // long form looks for one inside the signature.
            node.firstNamedChild()?.takeIf { it.type == "call_expression" }
        } else {
            node.firstChild("signature")?.childSequence()?.firstOrNull { it.type == "call_expression" }
        } ?: return null
        val calledNode = call.firstNamedChild() ?: return null
        val nameNode = if (calledNode.type == "field_expression") {
            // For a qualified callee such as `Base.show`, the last identifier, "show", becomes the
            // name.
            calledNode.namedChildren().lastOrNull { it.type == "identifier" }
        } else {
            calledNode.takeIf { it.type == "identifier" }
        } ?: return null
        val name = source.text(nameNode)
        // A short-form body is the last expression child of the assignment. A long-form body is
        // its block.
        val body = if (node.type == "assignment") node.namedChildren().lastOrNull { it.isExpression } else node.firstChild("block")
        return NameMatch(node, name, receiver, body, call.firstChild("argument_list"))
    }

    private fun extractName(node: SyntaxNode): String? = LanguageRules.nameText(source, node)

    private companion object {
        val FUNCTION_NODE_TYPES = setOf("arrow_function", "function_expression", "function", "generator_function")
        val CONSTRUCTOR_NODE_TYPES = setOf("constructor_declaration", "compact_constructor_declaration", "init_declaration", "secondary_constructor")
        val IMPLICIT_RECEIVER_NAMES = setOf("self", "cls")
    }
}
