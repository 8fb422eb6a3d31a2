/*
 * Collects the names of the modules, packages or types imported by a source text and returns them
 * with empty entries removed and duplicates dropped. Markup text is searched for script elements,
 * whose bodies are parsed again as TypeScript or JavaScript and passed through the same
 * per-language rules as ordinary code. Groovy text is read with the Java grammar and its import
 * declarations are scanned directly. All other languages are parsed once and handled by a
 * per-language branch, so a language without a branch yields an empty list.
 */
package app.parser

import com.c0x12c.sourceparser.Language
import com.c0x12c.sourceparser.typeref.ParsedTypeRef

internal object ImportCollector {
    fun listImports(lang: Language, text: String): List<String> {
        val imports = when {
            lang in Language.MARKUP -> scriptImports(lang, text)
            lang == Language.GROOVY -> javaImports(ParserBridge.parse(Language.JAVA.id, text))
            else -> importsFromTree(lang, ParserBridge.parse(lang.id, text))
        }
        // distinct keeps the first occurrence, so the order of the result follows the order in the
        // source.
        return imports.filter { it.isNotEmpty() }.distinct()
    }

    private fun importsFromTree(lang: Language, source: SourceReader): List<String> =
        when (lang) {
            Language.KOTLIN, Language.JAVA ->
                filterImportRefs(lang, source).map { import ->
                    val qualifier = import.qualifier.orEmpty()
                    // For example, qualifier java.util with name List gives java.util.List, the
                    // wildcard name * with qualifier java.util gives java.util, and an empty
                    // qualifier gives just the name.
                    when {
                        import.name != "*" && qualifier.isNotEmpty() -> "$qualifier.${import.name}"
                        qualifier.isEmpty() -> import.name
                        else -> qualifier
                    }
                }
            Language.TYPESCRIPT, Language.TSX, Language.JAVASCRIPT ->
                filterImportRefs(lang, source).map { it.qualifier ?: it.name } + requirePaths(source)
            Language.PYTHON, Language.GO ->
                filterImportRefs(lang, source).map { it.qualifier ?: it.name }
            Language.RUST ->
                source.root().descendants().flatMap { useDeclarationPaths(source, it) }.toList()
            Language.SCALA ->
                source.root().descendants().filter(::isImportDeclaration).flatMap { scalaImports(source, it) }.toList()
            else -> emptyList()
        }

    private fun filterImportRefs(lang: Language, source: SourceReader): List<ParsedTypeRef> =
        ImportRefQuery(lang, source).typeRefs().filter { it.kind == "import" }

    private fun requirePaths(source: SourceReader): List<String> =
        source.root().descendants()
            .filter(::isCallExpression)
            .mapNotNull { requireArgument(source, it) }
            .toList()

    private fun isCallExpression(node: SyntaxNode) = node.type == "call_expression"

    // Literal module path of a require(...) or dynamic import(...) call, if it is a plain string.
    private fun requireArgument(source: SourceReader, node: SyntaxNode): String? {
        val callee = node.field("function") ?: return null
        val isRequire = callee.type == "import" ||
            (callee.type == "identifier" && source.textOf(callee) == "require")
        if (!isRequire) return null
        val arg = node.field("arguments")?.firstChild() ?: return null
        if (arg.type != "string" && arg.type != "template_string") return null
        // A template string with a substitution has a non-fragment child and is rejected. An empty
        // literal has no children and joins to an empty string, which listImports then drops.
        if (arg.children.any { it.type != "string_fragment" }) return null
        return arg.children.joinToString("") { source.textOf(it) }
    }

    private fun scalaImports(source: SourceReader, node: SyntaxNode): List<String> =
        groupPaths(source, node)

    private fun isImportDeclaration(node: SyntaxNode) = node.type == "import_declaration"

    private fun useDeclarationPaths(source: SourceReader, node: SyntaxNode): List<String> =
        when (node.type) {
            "use_declaration" -> node.field("argument")?.let { usePaths(source, it) } ?: emptyList()
            "extern_crate_declaration" -> listOfNotNull(node.field("name")?.let { source.textOf(it) })
            else -> emptyList()
        }

    private fun usePaths(source: SourceReader, node: SyntaxNode): List<String> {
        if (node.type == "use_wildcard") {
            // For a wildcard, the path before the wildcard is followed, so the wildcard itself
            // adds nothing.
            return node.firstChild()?.let { usePaths(source, it) } ?: emptyList()
        }
        if (node.type == "identifier") return listOf(source.textOf(node))
        if (node.type == "use_list") {
            // Extra nodes such as comments inside a braced list are skipped, and each remaining
            // item adds its own paths.
            return node.children.filterNot { it.isExtra }.flatMap { usePaths(source, it) }
        }
        when (node.type) {
            "self", "crate", "super" -> return listOf(source.textOf(node))
        }
        // The path field is tried before name and list, so recursion follows the leftmost segment.
        // A node with path std and name io resolves to std.
        val target = node.field("path") ?: node.field("name") ?: node.field("list")
        return if (target != null) usePaths(source, target) else emptyList()
    }

    // Joins path segments that are separated only by a '.' into one dotted name.
    private fun groupPaths(source: SourceReader, node: SyntaxNode): List<String> {
        val groups = mutableListOf<MutableList<String>>()
        var last: SyntaxNode? = null
        for (path in node.fields("path")) {
            // A new group starts unless the text between the previous path and this one is a
            // single dot, ignoring whitespace. For example, paths a, b and c with only a dot
            // between a and b give a.b and c.
            if (last == null || source.textBetween(last.endByte, path.startByte).trim() != ".") {
                groups.add(mutableListOf())
            }
            groups.last() += source.textOf(path)
            last = path
        }
        return groups.map { it.joinToString(".") }
    }

    // Static member imports are reduced to their owning type unless they are wildcard imports.
    private fun javaImports(source: SourceReader): List<String> =
        source.root().children
            .filter { it.type == "import_declaration" }
            .mapNotNull { node ->
                val ref = node.findChild("scoped_identifier", "identifier") ?: return@mapNotNull null
                // Whitespace is removed so a qualified name split across spaces or lines becomes
                // one dotted name.
                val raw = source.textOf(ref).filterNot { it.isWhitespace() }
                // For import static java.lang.Math.max the result is java.lang.Math. For a static
                // import with no dot, substringBeforeLast returns an empty string, which
                // listImports drops.
                val isStatic = "static" in source.textBetween(node.startByte, ref.startByte)
                when {
                    !isStatic -> raw
                    node.findChild("asterisk") == null -> raw.substringBeforeLast('.', "")
                    else -> raw
                }
            }

    private fun scriptImports(lang: Language, text: String): List<String> {
        val source = ParserBridge.parse(lang.id, text)
        return source.root().descendants()
            .filter(::isScriptElement)
            .flatMap { htmlScriptImports(source, it) }
            .toList()
    }

    private fun htmlScriptImports(source: SourceReader, node: SyntaxNode): List<String> {
        val tag = node.findChild("start_tag")
        val attributes = tag?.children.orEmpty().filter { it.type == "attribute" }
        // Attribute names and values are lowercased, and when a name is repeated the later
        // attribute wins.
        val attrs = attributes.associate {
            val value = it.findChild("quoted_attribute_value")?.findChild("attribute_value")
                ?: it.findChild("attribute_value")
            val name = it.findChild("attribute_name")?.let { n -> source.textOf(n).lowercase() }.orEmpty()
            name to value?.let { v -> source.textOf(v) }.orEmpty().lowercase()
        }
        val type = attrs["type"].orEmpty()
        val raw = node.findChild("raw_text")?.let { source.textOf(it) }.orEmpty()
        // Because && binds tighter than ||, a blank body is always skipped. A non-blank body is
        // skipped only when a type is given that mentions neither javascript nor module.
        if (raw.isBlank() || type.isNotBlank() && !type.contains("javascript") && !type.contains("module")) {
            return emptyList()
        }
        val lang = attrs["lang"].orEmpty()
        // Only the lang values ts, tsx and typescript select TypeScript, and tsx is also parsed
        // with the TypeScript grammar. Any other value or a missing attribute falls back to
        // JavaScript.
        val nested = if (lang == "ts" || lang == "tsx" || lang == "typescript") Language.TYPESCRIPT else Language.JAVASCRIPT
        return importsFromTree(nested, ParserBridge.parse(nested.id, raw))
    }

    private fun isScriptElement(node: SyntaxNode) =
        node.type == "script_element"
}
