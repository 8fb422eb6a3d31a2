/*
 * Walks a parsed syntax tree and, for each declaration-like node, records a type for its declared
 * names and decides whether those names count as member definitions. The type comes from an
 * explicit annotation or, failing that, from a constructor-like initializer. The node kinds come
 * from the injected Language tables and the companion sets. Names that are only local bindings are
 * kept with their initializer text. After the walk they are promoted to definitions if that
 * initializer names an existing definition.
 */
package app.parser

import com.c0x12c.sourceparser.Language

class SymbolCollector(private val language: Language, private val source: SourceReader) {
    /**
     * Returns the name-to-type map and the definition set. Promotion checks only the first-pass
     * definitions, so one level of aliasing is followed: with field f, `a = f` adds a, but `b = a`
     * does not add b.
     */
    fun collectBindings(): Pair<Map<String, String>, Set<String>> {
        val types = HashMap<String, String>()
        val definitions = HashSet<String>()
        val bindings = mutableListOf<Pair<List<String>, String>>()
        source.root().descendants().filter { isDeclarationNode(it.type()) }.forEach { decl ->
            val names = declaredNames(decl, source).filterNot { it == "this" }
            if (names.isEmpty()) return@forEach
            (declaredType(decl) ?: constructedType(decl))?.let { names.forEach { name -> types.putIfAbsent(name, it) } }
            when {
                isInstanceMemberAssignment(decl) -> definitions.addAll(names)
                // A visibility_modifier only marks a definition on parameter-kind nodes, such as
                // constructor parameters. An accessibility_modifier counts on any declaration.
                decl.children().any { it.type() == "accessibility_modifier" || (it.type() == "visibility_modifier" && decl.type().contains("parameter")) } -> definitions.addAll(names)
                // Matches when the nearest enclosing type-or-function node is a type, meaning the
                // declaration sits in a type body outside any function.
                findEnclosingTypeOrFunction(decl)?.let { it.type() in language.types } == true -> definitions.addAll(names)
                else -> findInitializer(decl)?.let { bindings.add(names to source.text(it).trim()) }
            }
        }
        // A copy is filled so that the lookup below still sees only the definitions collected in
        // the loop.
        return types to HashSet(definitions).apply {
            bindings.forEach { (names, reference) ->
                toIdentifier(reference)?.takeIf { it != "this" && it in definitions }?.let { addAll(names) }
            }
        }
    }

    /**
     * Otherwise takes the first named, non-extra sibling that follows a variable_declaration
     * child.
     */
    private fun findInitializer(node: SyntaxNode) = node.find("value") ?: node.find("right") ?: node.children().indexOfFirst { it.type() == "variable_declaration" }.takeIf { it >= 0 }?.let { index -> node.children().drop(index + 1).firstOrNull { it.isNamed() && !it.isExtra() } }
    private fun isInstanceMemberAssignment(node: SyntaxNode): Boolean {
        // Without a left.object path the node cannot be a member assignment.
        val objectNode = node.find("left")?.find("object") ?: return false
        if (objectNode.type() in language.instances) return true
        val function = node.ancestors().firstOrNull { it.type() in language.functions } ?: return false
        // Matches when the object's text equals the enclosing function's instance parameter name.
        return language.instanceParameter(function, source)?.let { it == source.text(objectNode) } == true
    }
    private fun findEnclosingTypeOrFunction(node: SyntaxNode) = node.ancestors().firstOrNull { it.type() in language.types || it.type() in language.functions }
    /**
     * Matching is by substring, so a kind such as lexical_declaration qualifies through
     * "declaration". The exclusion list removes containers and imports that share those
     * substrings.
     */
    private fun isDeclarationNode(kind: String) = kind !in language.types && kind !in language.functions && kind !in nonDeclarationNodeTypes && declarationHintNodes.any(kind::contains)
    private fun declaredType(node: SyntaxNode): String? {
        // For a property_declaration, a type on its nested variable_declaration takes precedence
        // over the node's own.
        if (node.type() == "property_declaration") node.childOfType("variable_declaration")?.let { declaredType(it)?.let { return it } }
        val type = node.find("type") ?: node.childOfType("user_type", "type_annotation", "nullable_type") ?: node.findAll("name").firstOrNull { it.type() == "user_type" || it.type() == "type_annotation" } ?: return null
        return simpleTypeName(type)
    }

    private fun constructedType(node: SyntaxNode): String? {
        // Without value or right fields, the last call-like child is used as the initializer.
        var expression = node.find("value") ?: node.find("right") ?: node.children().lastOrNull { it.type() in callNodeTypes } ?: return null
        // Unwrap at most four wrapping expressions (parentheses, await, try, pointers)
        repeat(4) {
            // A wrapper with no first child stops the search with null. After four rounds any
            // remaining wrapper is left in place and falls to the else branch.
            expression = when (expression.type()) { "pointer_expression", "unary_expression" , "await_expression", "try_expression", "parenthesized_expression", "expression_list" -> expression.firstChild() ?: return null else -> expression }
        }
        return when (expression.type()) {
            "new_expression", "object_creation_expression" -> (expression.find("constructor") ?: expression.find("type") ?: expression.childOfType("name", "qualified_name"))?.let(::simpleTypeName)
            "composite_literal" -> expression.find("type")?.let(::simpleTypeName)
            "struct_expression" -> expression.find("name")?.let(::simpleTypeName)
            "call", "call_expression" -> when {
                // Only a path call ending in `new` counts, so Foo::new() yields Foo while
                // Foo::default() yields null.
                expression.type() == "call_expression" && language == Language.RUST && expression.find("function")?.type() == "scoped_identifier" -> expression.find("function")?.let {
                    it.find("name")?.let(source::text)?.takeIf { name -> name == "new" }?.let { _ -> it.find("path")?.let(::simpleTypeName) }
                }
                // Ruby `Foo.new` yields the receiver's name, Foo.
                expression.type() == "call" && language == Language.RUBY -> expression.find("receiver")?.takeIf { expression.find("method")?.let(source::text) == "new" }?.let(::simpleTypeName)
                // A plain call counts as a constructor when the callee name starts with an upper-case letter
                else -> (expression.find("function") ?: expression.firstChild())?.takeIf { it.type() in nameNodeTypes }?.let(source::text)?.takeIf { it.firstOrNull()?.isUpperCase() == true }
            }
            else -> null
        }
    }

    private fun simpleTypeName(node: SyntaxNode): String? {
        var type = node
        // Strip up to sixteen layers of smart pointers, references and pointer types
        repeat(16) {
            // A listed smart-pointer generic is replaced by the first child of its type arguments.
            // Pointer and reference nodes are replaced by their inner type. Any other node stays,
            // so extra rounds do nothing.
            type = when (type.type()) {
                "generic_type" -> type.find("type")?.let(source::text)?.takeIf { name -> name in smartPointerTypes }?.let { type.find("type_arguments")?.firstChild() } ?: type
                in pointerTypeNodes -> type.find("type") ?: type.find("trait") ?: type.firstChild() ?: type
                else -> type
            }
        }
        // Takes the last path segment and drops generic arguments, so `std::sync::Foo<T>` becomes
        // Foo.
        val name = (if (type.type() in nameNodeTypes) type else type.descendants().firstOrNull { it.type() in nameNodeTypes } ?: return null).let(source::text).split("::", ".", "\\").last().substringBefore('<').trim()
        // Empty names and names not starting with a letter give null.
        return name.takeIf { it.isNotEmpty() && it.first().isLetter() }
    }

    companion object {
        private val callNodeTypes = setOf("call_expression", "call", "object_creation_expression", "new_expression")
        private val pointerTypeNodes = setOf("reference_type", "pointer_type", "dynamic_type", "abstract_type")
        private val declarationHintNodes = listOf("parameter", "declaration", "declarator", "field", "property", "assignment", "short_var")
        private val nonDeclarationNodeTypes = setOf(
            "import_declaration", "package_declaration", "namespace_definition", "type_declaration",
            "namespace_use_declaration", "field_declaration_list", "field_identifier", "property_identifier",
            "formal_parameters", "parameter_list", "parameters", "function_value_parameters", "method_parameters",
            "enum_declaration", "interface_declaration",
        )
        private val smartPointerTypes = setOf("Box", "Arc", "Rc", "RefCell", "Cell", "Mutex", "RwLock", "Option", "Pin", "Weak")
        private val nameNodeTypes = setOf("type_identifier", "identifier", "simple_identifier", "name", "constant", "scope_resolution", "qualified_name", "user_type")
    }
}
