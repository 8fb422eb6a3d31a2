/*
 * Turns a syntax node into a ParsedCall description, or returns null when the node is not
 * recognised as a call. The constructor runs SymbolCollector once and keeps two results: an alias
 * map, used later for receiver hints, and a set of known names, used to decide qualification.
 * parseCall branches on the node kind to fill four locals: callee name, qualifier text, callee
 * node and receiver node. Nested helpers parseTarget and receiverOf handle the function-field
 * forms. It then filters the name through LanguageRules patterns, normalises the argument text,
 * infers constructor-ness, attaches TypeResolver results and asks isQualifiedCall whether the
 * qualifier is meaningful.
 */
package app.parser

import com.c0x12c.sourceparser.Language
import com.c0x12c.sourceparser.parse.ParsedCall

/**
 * Resolves whether an AST node is a call, and if so extracts
 * the callee name, qualifier, receiver type and argument text.
 */
class CallParser(private val language: Language, private val source: SourceReader) {
    /**
     * Maps a qualifier identifier to a receiver type name; read only when the receiver node itself
     * yields no name.
     */
    private val aliases: Map<String, String>
    /**
     * Names from the collected bindings; isQualifiedCall checks both the root and the second
     * segment of a qualifier against this set.
     */
    private val knownNames: Set<String>

    init {
        // Collected once per parser, so every parseCall on this instance shares the same bindings
        // for this source.
        val (collectedAliases, collectedNames) = SymbolCollector(language, source).collectBindings()
        aliases = collectedAliases
        knownNames = collectedNames
    }

    /**
     * Each branch sets only the locals it can determine; anything left null stays null. A branch
     * that sets no calleeName makes the method return null at the name filter.
     */
    fun parseCall(node: SyntaxNode): ParsedCall? {
        // Determine callee, qualifier and arguments node
        var calleeName: String? = null
        var qualifier: String? = null
        var calleeNode: SyntaxNode? = null
        var receiverNode: SyntaxNode? = null
        var constructor = false

        val t = node.kind()
        when {
            // Member-call kinds expose the object and method name as fields, so the object's
            // source text becomes the qualifier.
            t == "method_invocation" || t == "member_call_expression" || t == "nullsafe_member_call_expression" -> {
                // Member calls with an object and a name field
                val obj = node.childByField("object")
                val name = node.childByField("name")
                calleeNode = name
                receiverNode = obj
                calleeName = name?.let { source.read(it) }
                qualifier = obj?.let { source.read(it) }
            }
            // PHP static::method() or ClassName::method()
            t == "scoped_call_expression" -> {
                // No receiverNode is set here, so a receiver hint can come only from the alias map
                // via the scope text.
                val scope = node.childByField("scope")
                val meth  = node.childByField("name")
                calleeNode = meth
                calleeName = meth?.let { source.read(it) }
                qualifier  = scope?.let { source.read(it) }
            }
            // constructor: new Foo(...) / new ClassName(...) / new Map(...)
            t == "object_creation_expression" || t == "new_expression" -> {
                constructor = true
                val tp = node.childByField("type")
                    ?: node.childByField("constructor")
                    ?: node.childByAnyField("name", "qualified_name", "identifier", "type_identifier")
                calleeName = tp?.let { textOf(it) }
                // calleeNode is kept only for type-like kinds, so other name shapes skip the
                // direct node lookup and go through TypeResolver.resolveCall.
                calleeNode = tp?.takeIf { it.kind() in LanguageRules.typeKinds() }
            }
            t == "instance_expression" -> {
                constructor = true
                // The type is the first type_identifier child. Constructors of this kind get no
                // qualifier.
                val tp = node.childSequence().firstOrNull { it.kind() == "type_identifier" }
                calleeName = tp?.let { source.read(it) }
                calleeNode = tp
            }
            t == "function_call" -> {
                val base = node.childByField("name")
                val table = base?.childByField("table")
                // For a table-indexed name the field or method child is the callee and the table
                // is the receiver; a plain name falls back to base itself.
                val meth = base?.childByField("field") ?: base?.childByField("method") ?: base
                calleeName = meth?.let { source.read(it) }
                qualifier = table?.let { source.read(it) }
                calleeNode = meth
                receiverNode = table
            }
            // Julia call_expression nodes that are signatures, where clauses or the left side of
            // an assignment leave calleeName null and are therefore rejected.
            t == "call_expression" && language == Language.JULIA -> {
                // Skip if it's a signature (function foo(args)) or where clause
                if (node.parent()?.kind() == "signature") { /* skip */ }
                else if (node.parent()?.kind() == "where_expression") { /* skip */ }
                else if (node.parent()?.kind() == "assignment" && node.parent()?.firstChild() === node) {
                    // Function definition like `foo(x) = ...`, skip if it's the LHS
                } else {
                    // Falls back to the first child when there is no function field, as in the
                    // generic branch.
                    val fn = node.childByField("function") ?: node.firstChild()
                    receiverNode = fn?.let { receiverOf(it) }
                    val target = fn?.let { parseTarget(it) }
                    calleeName = target?.name
                    qualifier  = target?.receiver
                    calleeNode = target?.node
                }
            }
            t == "command" -> {
                // Callee is the command's name
                val meth = node.childByField("name")
                calleeNode = meth
                calleeName = meth?.let { source.read(it) }
            }
            // A word counts only under a prerequisites parent; any other word keeps calleeName
            // null and yields null.
            t == "word" -> {
                // Makefile prerequisite: "build" prerequisites: (prerequisites (word))
                val parent = node.parent()
                if (parent?.kind() == "prerequisites") {
                    calleeNode = node
                    calleeName = source.read(node)
                }
            }
            t == "message_expression" -> {
                // Objective-C: [object method:arg]
                val recv = node.childByField("receiver")
                // Without a method field, the callee is the first identifier child that is not the
                // receiver node itself.
                val meth = node.childByField("method") ?: node.childList().firstOrNull { it.kind() == "identifier" && it !== recv }
                receiverNode = recv
                calleeNode = meth
                calleeName = meth?.let { source.read(it) }
                qualifier = recv?.let { source.read(it) }
            }
            t == "struct_expression" -> {
                // Rust: Point { x: 1 }
                constructor = true
                val name = node.childByField("name")
                calleeNode = name?.takeIf { it.kind() in LanguageRules.typeKinds() }
                // "Self" is dropped, so `Self { .. }` produces no name and the call is rejected.
                calleeName = name?.let { textOf(it) }?.takeIf { it != "Self" }
            }
            t == "composite_literal" -> {
                // Go: Point{X: 1}
                constructor = true
                // Only type_identifier and qualified_type are accepted; for qualified_type the
                // name is the full text while calleeNode is just its inner name child.
                val maybeType = node.childByField("type")?.takeIf { it.kind() == "type_identifier" || it.kind() == "qualified_type" }
                val typeNameNode = if (maybeType?.kind() == "qualified_type") maybeType.childByField("name") else maybeType
                calleeName = maybeType?.let { textOf(it) }
                calleeNode = typeNameNode
            }
            // Callee taken from the function field: foo(args) / Bar(args)
            t == "function_call_expression" -> {
                val fn     = node.childByField("function")
                val target = fn?.let { parseTarget(it) }
                calleeName = target?.name
                qualifier  = target?.receiver
                calleeNode = target?.node
            }
            // JSX components: <Foo /> / <ns.Foo>
            t == "jsx_self_closing_element" || t == "jsx_opening_element" -> {
                val nameNode = node.childByField("name")
                when {
                    nameNode?.kind() == "identifier" -> {
                        calleeNode = nameNode
                        val name = source.read(nameNode)
                        // Only capitalised identifiers are kept, so `<div/>` gives null and is
                        // rejected while `<Foo/>` gives "Foo". The member-expression form has no
                        // case check.
                        calleeName = name?.takeIf { it.firstOrNull()?.isUpperCase() == true }
                    }
                    nameNode?.kind() == "member_expression" -> {
                        receiverNode = nameNode.childByField("object")
                        calleeNode = nameNode.childByField("property")
                        calleeName = calleeNode?.let { source.read(it) }
                        qualifier = receiverNode?.let { source.read(it) }
                    }
                }
            }
            // Ruby method calls: obj.method(args) or Klass.new
            t == "call" && language == Language.RUBY -> {
                val meth = node.childByField("method")
                val methName = meth?.let { source.read(it) }
                val recv = node.childByField("receiver")
                // `Klass.new` becomes a constructor named after the receiver, with the qualifier
                // cleared so it is not marked qualified.
                if (methName == "new" && recv != null && recv.kind() in CONSTANT_KINDS) {
                    constructor = true
                    calleeNode = recv.takeIf { it.kind() in LanguageRules.typeKinds() }
                    calleeName = textOf(recv)
                    qualifier = null
                } else {
                    // Any other Ruby call, including a receiverless one, uses the method as callee
                    // and the receiver text as qualifier.
                    receiverNode = recv
                    calleeName = methName
                    calleeNode = meth
                    qualifier = recv?.let { source.read(it) }
                }
            }
            // Generic function / method call
            else -> {
                // Catch-all for remaining kinds, including non-Julia call_expression and non-Ruby
                // call.
                val fn = node.childByField("function")
                    ?: node.firstChild()
                receiverNode = fn?.let { receiverOf(it) }
                val target = fn?.let { parseTarget(it) }
                calleeName = target?.name
                qualifier  = target?.receiver
                calleeNode = target?.node
            }
        }

        // Reads as null-name OR (fails callPattern AND NOT a Make-pattern match), so Make names
        // get a second chance through makeCallPattern.
        if (calleeName == null || !LanguageRules.callPattern().matches(calleeName) &&
            !(language == Language.MAKE && LanguageRules.makeCallPattern().matches(calleeName))
        ) return null

        // The "arguments" field wins; otherwise the first of the listed fields that exists is
        // used.
        val argsNode = node.childByField("arguments") 
            ?: node.childByAnyField("call_suffix", "value_arguments", "argument_list", "arguments")

        // For example "( a,\n   b )" becomes "a, b": trim, strip one outer paren on each side,
        // collapse whitespace runs, trim again; no arguments node yields "".
        val args = argsNode
            ?.let { source.read(it) }
            ?.let { it.trim().removePrefix("(").removeSuffix(")") }
            ?.replace(WHITESPACE, " ")?.trim() ?: ""

        val qualifierIdent = qualifier?.let(::toIdentifier)

        // Uppercase-first identifier used as a bare call with no receiver → treat as constructor.
        if (!constructor && qualifierIdent == null &&
            calleeName.first().isUpperCase() &&
            language in TYPE_CASE_LANGUAGES
        ) constructor = true

        // Resolve declared / inferred type and resolution metadata.
        val resolvedExpression = calleeNode
            ?.takeIf { source.read(it) == calleeName }
            ?.let { TypeResolver.lookupType(source, it) }
            ?: TypeResolver.resolveCall(source, node, argsNode, calleeName)

        // Receiver type: from a constructor-like receiver expression, else from the collected aliases.
        val receiverHint = receiverNode?.receiverName() ?: qualifierIdent?.let {
            // "this" never gets an alias hint; an identifier missing from the map also gives null.
            if (it == "this") null else aliases[it]
        }

        // Arguments are cut to 300 characters. qualified is computed only for non-constructors
        // with a qualifier, and is passed the raw qualifier rather than qualifierIdent.
        val call = ParsedCall(
            node = "",
            name = calleeName,
            qualifier = qualifierIdent,
            receiverHint = receiverHint,
            arguments = args.take(300),
            line = node.startLine(),
            constructor = constructor,
            family = language.family,
            qualified = !constructor && qualifier != null && isQualifiedCall(node, receiverNode, qualifier)
        )
        // The resolved pair fills declaredType from its first element and inferredType from its
        // second; with no result the call is returned unchanged.
        return resolvedExpression?.let { call.copy(declaredType = it.first, inferredType = it.second) } ?: call
    }

    /**
     * Splits the qualifier on ".", "->", "::" and "?." and trims trailing "!"/"?", so
     * "user!!.name" gives ["user", "name"]. A known root qualifies at once. Otherwise the second
     * segment must be known, and there must also be an instance-like receiver prefix or a root
     * equal to the enclosing function's instance parameter. For example, "self.repo" with instance
     * parameter "self" and "repo" known returns true.
     */
    private fun isQualifiedCall(node: SyntaxNode, receiverNode: SyntaxNode?, qualifier: String): Boolean {
        val segments = qualifier.trim().split(".", "->", "::", "?.")
            .map { it.trim().trimEnd('!', '?') }
            .filter { it.isNotEmpty() }
        val root = segments.firstOrNull() ?: return false
        if (root in knownNames) return true

        // Nearest ancestor whose kind is one of the language's function kinds; null at top level,
        // which disables the parameter check.
        val parent = node.ancestors().firstOrNull { it.kind() in language.functions }
        // Descends through first named children from the receiver, so an instance node nested at
        // the left edge of a chain still counts.
        val hasInstancePrefix = receiverNode
            ?.let { generateSequence(it) { child -> firstNamedChild(child) } }
            ?.any { it.kind() in language.instances } == true
        // It also counts when the enclosing function declares the root as its instance
        // parameter.
        val hasReceiverParameter = hasInstancePrefix
            || parent?.let { language.instanceParameter(it, source) } == root

        if (hasReceiverParameter) {
            val member = segments.getOrNull(1)
            if (member != null && member in knownNames) return true
        }
        return false
    }

    /**
     * Gives the object side of member-access kinds and null for everything else, so bare
     * identifiers have no receiver node.
     */
    private fun receiverOf(n: SyntaxNode): SyntaxNode? = when (n.kind()) {
        "member_expression", "member_access_expression", "attribute" -> n.childByField("object") ?: n.childByField("expression")
        "field_expression" -> n.childByField("argument") ?: n.childByField("value")
        "selector_expression" -> n.childByField("operand")
        "navigation_expression" -> n.childByField("target") ?: n.firstChild()
        else -> null
    }

    /**
     * Derives a type name from a receiver that builds a value: `new X()`, Ruby `X.new`, Rust
     * `X::new()`, struct literals, or an uppercase type-kind callee in TYPE_CASE_LANGUAGES. For
     * example, Python `Foo().bar()` yields "Foo". Null lets the alias lookup apply.
     */
    private fun SyntaxNode.receiverName(): String? {
        val t = kind()
        if (t == "new_expression" || t == "object_creation_expression") {
            val ctor = childByField("constructor") 
                ?: childByField("type")
                ?: childByAnyField("name", "qualified_name")
            return ctor?.let { textOf(it) }
        }
        if (t == "parenthesized_expression") {
            // Recurses on the first child of the parenthesized expression.
            return firstChild()?.receiverName()
        }
        if (t == "call" && language == Language.RUBY) {
            val recv = childByField("receiver") ?: return null
            val meth = childByField("method")?.let { source.read(it) }
            if (meth == "new" && recv.kind() == "constant") return source.read(recv)
            return null
        }
        if (t == "call_expression" && language == Language.RUST) {
            val fn = childByField("function") ?: return null
            if (fn.kind() == "scoped_identifier") {
                val name = fn.childByField("name")?.let { source.read(it) }
                if (name == "new") {
                    val path = fn.childByField("path")
                    // Only `Path::new(...)` yields a name, taken from the path; any other scoped
                    // function returns null.
                    if (path != null) return textOf(path)
                }
            }
            return null
        }
        if (t == "struct_expression") {
            return childByField("name")?.let { textOf(it) }
        }
        // From here only generic call forms remain; other kinds produce no hint.
        if (t != "call_expression" && t != "call") return null
        val func = childByField("function") ?: firstChild() ?: return null
        if (func.kind() !in LanguageRules.typeKinds()) return null
        val name = source.read(func) ?: return null
        // A Kotlin `Foo()` receiver yields "Foo", while `foo()` or any language outside
        // TYPE_CASE_LANGUAGES yields null.
        if (name.firstOrNull()?.isUpperCase() != true || language !in TYPE_CASE_LANGUAGES) return null
        return name
    }

    private fun firstNamedChild(node: SyntaxNode): SyntaxNode? {
        return node.childList().firstOrNull { it.isNamed() }
    }

    /**
     * name and receiver are source text; node, when present, lets parseCall look up the callee's
     * type directly.
     */
    private data class CallTarget(
        val name: String?,
        val receiver: String?,
        val node: SyntaxNode? = null
    )

    /**
     * Each member-like kind pairs its name child with the text of its object-side child as the
     * receiver.
     */
    private fun parseTarget(fn: SyntaxNode): CallTarget {
        return when (fn.kind()) {
            "selector_expression" -> {
                val m = fn.childByField("field")
                CallTarget(m?.let { source.read(it) }, fn.childByField("operand")?.let { source.read(it) }, m)
            }
            "member_expression" -> {
                val m = fn.childByField("property")
                CallTarget(m?.let { source.read(it) }, fn.childByField("object")?.let { source.read(it) }, m)
            }
            "member_access_expression", "nullsafe_member_access_expression" -> {
                val m = fn.childByField("name")
                CallTarget(m?.let { source.read(it) }, (fn.childByField("object") ?: fn.childByField("expression"))?.let { source.read(it) }, m)
            }
            // Python attribute: obj.method
            "attribute" -> {
                val m = fn.childByField("attribute")
                CallTarget(m?.let { source.read(it) }, fn.childByField("object")?.let { source.read(it) }, m)
            }
            // lhs::rhs
            "namespace_operator" -> {
                val m = fn.childByField("rhs")
                CallTarget(m?.let { source.read(it) }, fn.childByField("lhs")?.let { source.read(it) }, m)
            }
            // Rust method call: expr.method()
            "field_expression" -> {
                // Without a field child, falls back to the last identifier child that has no
                // following sibling.
                val m = fn.childByField("field")
                    ?: fn.childList().lastOrNull { it.kind() == "identifier" && it.nextSibling() == null }
                CallTarget(m?.let { source.read(it) }, (fn.childByField("argument") ?: fn.childByField("value"))?.let { source.read(it) }, m)
            }
            // Swift: foo.method or Foo.staticMethod
            "navigation_expression" -> {
                // Swift AST: navigation_expression > [object_or_type] . navigation_suffix > [navigation_suffix_kind] simple_identifier
                val suffix = fn.childByField("suffix") ?: fn.childByAnyField("navigation_suffix")
                // Last name-like node inside the suffix
                val m = suffix?.childSequence()?.lastOrNull { it.kind() in LanguageRules.typeKinds() }
                // The target, or else the first child, supplies the receiver text, matching
                // receiverOf for this kind.
                CallTarget(m?.let { source.read(it) }, (fn.childByField("target") ?: fn.firstChild())?.let { source.read(it) }, m)
            }
            // Qualified names: scope::name / path::name
            "qualified_identifier", "scoped_identifier", "scope_resolution" -> {
                val nameNode = fn.childByField("name")
                val name = nameNode?.let { textOf(it) }
                val qualifier = fn.childByField("scope") ?: fn.childByField("path")
                // The name node is kept only for type-like kinds, while the name text is always
                // taken through textOf.
                val node = nameNode?.takeIf { it.kind() in LanguageRules.typeKinds() }
                CallTarget(name, qualifier?.let { source.read(it) }, node)
            }
            "generic_function", "generic_type", "instantiation_expression", "template_function", "parenthesized_expression" -> {
                // Wrapper kinds recurse into the function field, then the name field, then the
                // first child; with none of these the target is empty.
                fn.childByField("function")?.let { parseTarget(it) }
                    ?: fn.childByField("name")?.let { parseTarget(it) }
                    ?: fn.firstChild()?.let { parseTarget(it) }
                    ?: CallTarget(null, null)
            }
            else -> {
                // A bare type-like node is its own callee, with its whole text as the name.
                if (fn.kind() in LanguageRules.typeKinds()) return CallTarget(source.read(fn), null, fn)
                // Otherwise takes the last callPattern match in the node's text, with no node, so
                // typing goes through TypeResolver.resolveCall.
                val m = source.read(fn)?.let { LanguageRules.callPattern().findAll(it).lastOrNull() }
                CallTarget(m?.value, null)
            }
        }
    }

    private fun textOf(node: SyntaxNode): String? = LanguageRules.nameText(source, node)

    companion object {
        private val WHITESPACE = Regex("\\s+")
        // Receiver kinds under which Ruby `new` is treated as a constructor call.
        private val CONSTANT_KINDS = setOf("constant", "scope_resolution")
        // Languages where a capitalised bare call is taken as a constructor, both in parseCall and
        // in receiverName.
        private val TYPE_CASE_LANGUAGES = setOf(Language.KOTLIN, Language.SWIFT, Language.PYTHON)
    }
}
