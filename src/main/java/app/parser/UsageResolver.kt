package app.parser

import com.c0x12c.sourceparser.Language
import com.c0x12c.sourceparser.usage.MemberPlace
import com.c0x12c.sourceparser.usage.UsageKind
import com.c0x12c.sourceparser.usage.UsagePlace
import com.c0x12c.sourceparser.usage.UsageSite

// Classifies how an identifier is used at a reference site, and reads member
// names, receivers, package names and import paths off the parse tree. The
// node kinds matched here are shared across grammars; per-language kinds come
// from [Language].
object UsageResolver {

    /**
     * Lambda kinds count as functions in a heading only when their parent has a `name` field.
     */
    private val lambdaKinds = setOf(
        "arrow_function",
        "function_expression",
        "function",
        "lambda",
        "lambda_literal",
        "closure_expression",
    )
    /**
     * Matched by substring. Any of these above a node ends the string check.
     */
    private val interpolationKinds = listOf(
        "substitution",
        "interpolat",
        "string_template_expression",
        "template_expression",
    )
    /**
     * Import-like kinds whose names lack `import`; kinds containing `import` are matched apart
     * from this set.
     */
    private val importStatementKinds = setOf(
        "use_declaration",
        "using_directive",
        "preproc_include",
        "namespace_use_declaration",
    )
    /**
     * Shared call kinds, used alongside the language's own.
     */
    private val callKinds = setOf(
        "call_expression",
        "call",
        "method_invocation",
        "new_expression",
        "object_creation_expression",
        "invocation_expression",
    )
    /**
     * Fields holding a call's receiver or operand; a node in one of them is not the callee.
     */
    private val receiverFields = setOf("object", "receiver", "operand", "argument", "arguments")
    private val argumentFields = setOf("arguments", "args", "body", "argument")
    /**
     * Matched by substring against ancestor kinds.
     */
    private val assignmentKinds = listOf(
        "assignment",
        "update_expression",
        "augmented",
        "compound_assignment",
    )
    /**
     * Matched by substring against the kind of the parent of a `name` field.
     */
    private val declarationKinds = listOf(
        "declaration",
        "definition",
        "declarator",
        "parameter",
        "property_signature",
        "enum_entry",
    )
    private val variableDeclarationKinds = setOf(
        "variable_declaration",
        "property_declaration",
        "class_parameter",
        "pattern_binding",
    )
    private val typeContextKinds = setOf(
        "type",
        "user_type",
        "generic_type",
        "type_annotation",
        "nullable_type",
        "type_arguments",
        "type_argument",
        "type_projection",
        "scoped_type_identifier",
        "qualified_type",
        "union_type",
        "intersection_type",
        "array_type",
        "type_list",
        "super_interfaces",
        "superclass",
        "delegation_specifier",
        "extends_clause",
        "implements_clause",
        "type_constraint",
        "type_test",
        "constructor_invocation",
        "class_heritage",
        "base_list",
        "annotation",
        "marker_annotation",
    )

    // Languages whose constructor calls are spelled like plain calls.
    private val constructorByCaseLanguages = setOf(Language.KOTLIN, Language.PYTHON, Language.SWIFT)
    /**
     * Exact kinds treated as identifiers, besides any kind containing `identifier`.
     */
    private val identifierLikeKinds = setOf("constant", "name", "simple_type", "type_name")
    /**
     * Kinds at which the receiver walk stops climbing.
     */
    private val memberAccessKinds = setOf(
        "navigation_expression",
        "field_access",
        "member_expression",
        "member_access_expression",
        "attribute",
        "selector_expression",
        "scoped_identifier",
        "qualified_identifier",
        "field_expression",
        "scope_resolution",
        "qualified_name",
        "identifier",
    )
    private val memberFields = setOf("field", "property", "attribute", "member", "name", "suffix")
    private val packageKinds = setOf("package_declaration", "package_header")
    private val importDeclKinds = setOf("import_declaration", "import_header")
    private val elixirModuleKeywords = setOf("defmodule", "alias", "import", "use", "require")
    private val pathRootKeywords = setOf("crate", "self", "super")
    private val scopedUseKinds = setOf("scoped_identifier", "scoped_use_list", "use_wildcard")

    /**
     * Classifies each usage place and attaches the qualified name of its
     * enclosing declaration, from one parse of [sourceContent]. When
     * [language] has no parser, every place degrades to a plain
     * [UsageKind.REFERENCE] with a null heading.
     */
    fun resolveUsages(
        language: String,
        sourceContent: String,
        places: List<UsagePlace>,
    ): List<UsageSite> {
        if (places.isEmpty()) return emptyList()
        // Lines are split on `\n` only; [lineAt] strips a trailing `\r`.
        val lines = sourceContent.split('\n')
        val lang = Language.detect(language) { sourceContent }?.takeIf { it.code }
        // A parser failure is swallowed and handled like a missing parser.
        val tree = lang?.let { runCatching { ParserBridge.parse(it.id, sourceContent) }.getOrNull() }
        // Without a parser there is nothing to classify or head.
        if (lang == null || tree == null) {
            // One result per place, in the same order.
            return places.map { UsageSite(UsageKind.REFERENCE, null, lineAt(lines, it.line)) }
        }

        val mapper = OffsetMapper(sourceContent)
        val classifier = UsageClassifier(lang, tree)
        return places.map { place ->
            val offset = mapper.offsetOf(place)
            val node = offset?.let { tree.root().descendantAt(it) }
            val line = lineAt(lines, place.line)
            // An offset that maps to nothing, or only to the root, has no node to classify.
            if (node == null || node === tree.root()) {
                UsageSite(UsageKind.REFERENCE, null, line)
            } else {
                val kind = classifier.classify(node)
                // The name is the node's full text, kept only for kinds that name something.
                val name = when (kind) {
                    UsageKind.CALL, UsageKind.NEW, UsageKind.DECLARATION ->
                        tree.textOf(node)
                    else -> null
                }
                // Start of the nearest enclosing call node.
                val argPos = when (kind) {
                    UsageKind.CALL, UsageKind.NEW ->
                        node.ancestors().firstOrNull { isCallNode(lang, it) }?.startOffset()
                    else -> null
                }
                UsageSite(kind, qualifiedDeclarationName(lang, tree, node), line, name, argPos)
            }
        }
    }

    /**
     * The name and receiver of the identifier at [place] in [sourceContent],
     * or null when the place points at anything else, lies in a string or
     * comment, or the file has no usable parse. For a declaration site the
     * receiver is the name of the enclosing type, unless it equals the name.
     */
    fun findMemberAt(language: String, sourceContent: String, place: UsagePlace): MemberPlace? {
        val lang = Language.detect(language) { sourceContent }?.takeIf { it.code } ?: return null
        val tree = runCatching { ParserBridge.parse(lang.id, sourceContent) }.getOrNull()
            ?: return null
        val offset = OffsetMapper(sourceContent).offsetOf(place) ?: return null
        val node = tree.root().descendantAt(offset)
        if (node === tree.root() || !isIdentifierNode(node)) return null
        val classifier = UsageClassifier(lang, tree)
        if (classifier.containsLiteralContext(
                generateSequence(node) { it.parent() }.toList()
            )
        ) {
            return null
        }
        // Text over 120 characters or containing a line break is not taken as a name.
        val name = tree.textOf(node).trim()
            .takeIf { it.isNotEmpty() && it.length <= 120 && '\n' !in it }
            ?: return null
        val definition = classifier.isDeclarationSite(node)
        val receiver = if (definition) {
            // A declaration's receiver is the name of its enclosing type.
            node.ancestors().firstOrNull { it.type() in lang.types }
                ?.let { declarationNameOf(tree, it) }
                ?.takeIf { it != name }
        } else {
            receiverNameOf(tree, node)
        }
        return MemberPlace(name, receiver, definition)
    }

    /**
     * Offsets of every identifier leaf in [sourceContent] spelling [name],
     * excluding those inside a string or comment and the declaration site
     * starting in [declaration].
     *
     * With [qualifiedBy], a node whose receiver (as [findMemberAt] reads it)
     * is present but differs from [qualifiedBy] is discarded; unqualified
     * nodes stay.
     */
    fun findMatchOffsets(
        language: String,
        sourceContent: String,
        name: String,
        qualifiedBy: String?,
        declaration: IntRange?,
    ): List<Int> {
        // An empty name, or one absent from the text, cannot match, so the parse is skipped.
        if (name.isEmpty() || name !in sourceContent) return emptyList()
        val lang = Language.detect(language) { sourceContent }?.takeIf { it.code } ?: return emptyList()
        val tree = runCatching { ParserBridge.parse(lang.id, sourceContent) }.getOrNull()
            ?: return emptyList()
        val classifier = UsageClassifier(lang, tree)

        // The set keeps traversal order and drops repeated offsets.
        val offsets = LinkedHashSet<Int>()
        for (node in tree.root().descendants()) {
            // Leaves only: the name is matched as a whole text.
            if (node.children().isNotEmpty()) continue
            if (!isIdentifierNode(node) || tree.textOf(node) != name) continue
            if (classifier.containsLiteralContext(
                    generateSequence(node) { it.parent() }.toList(),
                )
            ) {
                continue
            }
            // Only the declaration itself is dropped; other uses inside the same range are kept.
            if (declaration != null &&
                node.startOffset() in declaration &&
                classifier.isDeclarationSite(node)
            ) {
                continue
            }
            if (qualifiedBy != null) {
                val receiver = receiverNameOf(tree, node)
                // A node with no readable receiver is kept; one qualified by another receiver is
                // dropped.
                if (receiver != null && receiver != qualifiedBy) continue
            }
            offsets.add(node.startOffset())
        }
        return offsets.toList()
    }

    /** [findMemberAt], reduced to the name alone. */
    fun memberNameAt(
        language: String,
        sourceContent: String,
        place: UsagePlace,
    ): String? = findMemberAt(language, sourceContent, place)?.name

    /**
     * Declared package of a Kotlin/Java [sourceContent] as a dotted name, or
     * null for any other language, a file with no package clause, or content
     * the grammar cannot read.
     */
    fun packageNameOf(language: String, sourceContent: String): String? {
        val lang = Language.detect(language) { sourceContent }
            ?.takeIf { it == Language.KOTLIN || it == Language.JAVA } ?: return null
        val tree = runCatching { ParserBridge.parse(lang.id, sourceContent) }.getOrNull()
            ?: return null
        // Only top-level children are searched. `package a.b.c` yields `a.b.c`.
        val decl = tree.root().children().firstOrNull { it.type() in packageKinds } ?: return null
        // The identifier leaves of the clause, in order.
        val parts = decl.descendants()
            .filter { it.children().isEmpty() && isIdentifierNode(it) }
            .map { tree.textOf(it).trim() }
            .filter { it.isNotEmpty() }
            .toList()
        return parts.takeIf { it.isNotEmpty() }?.joinToString(".")
    }

    /**
     * The module path an import-like statement names at [place], read up to
     * the segment under the caret, or null when the place is not inside such
     * a statement or lies in a comment.
     */
    fun importPathAt(
        language: String,
        sourceContent: String,
        place: UsagePlace,
    ): String? {
        val lang = Language.detect(language) { sourceContent }?.takeIf { it.code } ?: return null
        val tree = runCatching { ParserBridge.parse(lang.id, sourceContent) }.getOrNull()
            ?: return null
        val offset = OffsetMapper(sourceContent).offsetOf(place) ?: return null
        val node = tree.root().descendantAt(offset)
        if (node === tree.root()) return null
        val ancestors = generateSequence(node) { it.parent() }.toList()
        if (ancestors.any { it.isComment() }) return null
        return when (lang) {
            Language.JAVA, Language.KOTLIN -> javaImportPath(lang, tree, node, ancestors)
            Language.SCALA -> scalaImportPath(lang, tree, node, ancestors)
            Language.GO -> goImportPath(tree, node, ancestors, offset)
            Language.RUST -> rustModulePath(lang, tree, node, ancestors)
            Language.PYTHON -> pythonImportPath(lang, tree, node, ancestors)
            Language.TYPESCRIPT, Language.TSX, Language.JAVASCRIPT ->
                jsImportPath(tree, ancestors, offset)
            Language.CSHARP -> csharpNamespacePath(lang, tree, node, ancestors)
            Language.PHP -> phpNamespacePath(lang, tree, node, ancestors)
            Language.SWIFT -> swiftImportPath(lang, tree, node, ancestors)
            Language.RUBY -> rubyRequirePath(tree, ancestors, offset)
            Language.C, Language.CPP, Language.OBJC -> cIncludePath(tree, node, ancestors, offset)
            Language.DART -> dartImportPath(tree, ancestors, offset)
            Language.ELIXIR -> elixirAliasPath(tree, ancestors, offset)
            Language.ZIG -> zigImportPath(tree, ancestors, offset)
            else -> null
        }
    }

    /** Java/Kotlin: the dotted path up to and including the member under [node]. */
    private fun javaImportPath(
        language: Language,
        tree: SourceReader,
        node: SyntaxNode,
        ancestors: List<SyntaxNode>,
    ): String? {
        if (!isIdentifierNode(node)) return null
        // A dotted reference inside a comment or string is no import.
        if (UsageClassifier(language, tree).containsLiteralContext(ancestors)) return null
        // An aliased import names no path.
        if (ancestors.any { it.type() == "import_alias" }) return null
        // The nearest package or import declaration above the node.
        val decl = ancestors.firstOrNull {
            it.type() in packageKinds || it.type() in importDeclKinds
        } ?: return null
        // Inside an import, read from the (non-alias) child that holds the node.
        val isMember = decl.type() in importDeclKinds
        val source = when {
            !isMember -> decl
            else -> decl.children().firstOrNull {
                it.type() != "import_alias" && node in it.descendants()
            } ?: decl
        }
        val path = source.descendants()
            .filter { it.children().isEmpty() && isIdentifierNode(it) }
            .toList()
        val at = path.indexOfFirst { it === node }
        if (at < 0) return null
        // A capitalised last segment of an import names a class, not a package.
        if (isMember && at == path.lastIndex &&
            tree.textOf(node).firstOrNull()?.isUpperCase() == true
        ) {
            return null
        }
        // `import a.b.Foo` read at `b` gives `a/b` and read at `Foo` gives null. `package a.b`
        // read at `b` gives `a/b`.
        return path.subList(0, at + 1)
            .map { tree.textOf(it).trim() }
            .filter { it.isNotEmpty() }
            .takeIf { it.isNotEmpty() }
            ?.joinToString("/")
    }

    /** Scala: the package or import path up to and including the member under [node]. */
    private fun scalaImportPath(
        language: Language,
        tree: SourceReader,
        node: SyntaxNode,
        ancestors: List<SyntaxNode>,
    ): String? {
        if (!isIdentifierNode(node)) return null
        if (UsageClassifier(language, tree).containsLiteralContext(ancestors)) return null
        ancestors.firstOrNull { it.type() == "package_clause" }?.let { clause ->
            val name = clause.childByField("name") ?: clause.childOfType("package_identifier")
                ?: return null
            if (name !in ancestors) return null
            return pathSegmentsUpTo(tree, name, node)
        }
        val importDeclaration = ancestors.firstOrNull { it.type() == "import_declaration" }
            ?: return null
        // Selector lists and renames name no single path.
        if (ancestors.any {
                it.type() == "namespace_selectors" || it.type() == "as_renamed_identifier"
            }
        ) {
            return null
        }
        // Leaves inside a selector list are left out, so the segment before `{…}` is the last one.
        val path = importDeclaration.descendants()
            .filter {
                it.children().isEmpty() && isIdentifierNode(it) &&
                    it.ancestors().none { ancestor -> ancestor.type() == "namespace_selectors" }
            }
            .toList()
        val at = path.indexOfFirst { it === node }
        if (at < 0) return null
        // With selectors or a wildcard the last segment names a container, so a capital there is
        // allowed: `import a.B.{x}` read at `B` gives `a/B`.
        val selected = importDeclaration.descendants().any {
            it.type() == "namespace_selectors" || it.type() == "namespace_wildcard"
        }
        if (!selected && at == path.lastIndex &&
            tree.textOf(node).firstOrNull()?.isUpperCase() == true
        ) {
            return null
        }
        return path.subList(0, at + 1)
            .map { tree.textOf(it).trim() }
            .filter { it.isNotEmpty() }
            .takeIf { it.isNotEmpty() }
            ?.joinToString("/")
    }

    /** Go: the package clause (current directory) or the import path string. */
    private fun goImportPath(
        tree: SourceReader,
        node: SyntaxNode,
        ancestors: List<SyntaxNode>,
        offset: Int,
    ): String? {
        // The package clause's own name resolves to the current directory.
        if (ancestors.any { it.type() == "package_clause" } &&
            node.type() == "package_identifier"
        ) {
            return "."
        }
        // The import path is one string literal.
        val spec = ancestors.firstOrNull { it.type() == "import_spec" } ?: return null
        val path = spec.childByField("path") ?: return null
        // The offset must fall inside the path literal. Offsets are compared as byte positions.
        if (offset !in path.startByte() until path.endByte()) return null
        return stringLiteralPathAt(tree, path, offset)
    }

    /**
     * Rust: a `mod foo;` module file resolves as `./foo`, and a `use` path
     * resolves to the module path up to the segment the node sits on, with
     * `self`, `crate` and `super` roots mapped to `.`, `crate:` and `..`.
     */
    private fun rustModulePath(
        language: Language,
        tree: SourceReader,
        node: SyntaxNode,
        ancestors: List<SyntaxNode>,
    ): String? {
        if (UsageClassifier(language, tree).containsLiteralContext(ancestors)) return null
        // A module declared without a body stands for its file.
        val modDecl = ancestors.firstOrNull { it.type() == "mod_item" }
        // `mod foo;` read at `foo` gives `./foo`. A `mod` with a body falls through to the `use`
        // handling.
        if (modDecl != null && modDecl.childByField("body") == null &&
            modDecl.childByField("name") === node && isIdentifierNode(node)
        ) {
            val name = tree.textOf(node).trim()
            return if (name.isEmpty()) null else "./$name"
        }
        val declaration = ancestors.firstOrNull { it.type() == "use_declaration" } ?: return null
        // Only identifiers and the `crate`, `self` and `super` roots are path segments.
        if (node.type() != "identifier" && node.type() !in pathRootKeywords) return null
        // Only ancestors strictly inside the declaration count.
        val belowDeclaration = ancestors.takeWhile { it !== declaration }
        // `use a::b as c` names no path anywhere inside the aliased clause.
        if (belowDeclaration.any { it.fieldName() == "alias" }) return null
        // A site that is not itself the path of a scoped node is the terminal
        // segment; a capitalised terminal names an item, not a module.
        val terminalIsBare = belowDeclaration.none {
            it.fieldName() == "path" && it.parent()?.type() in scopedUseKinds
        }
        val terminal = tree.textOf(node).trim()
        if (terminal.isEmpty()) return null
        if (terminalIsBare && terminal.first().isUpperCase()) return null
        val segments = mutableListOf(terminal)
        var current: SyntaxNode = node
        // Prepend the `path` of every scoped identifier or use list the node
        // hangs under, up to the declaration.
        while (true) {
            val parent: SyntaxNode = current.parent() ?: break
            if (parent === declaration) break
            val fromPath = parent.type() == "scoped_identifier" && current.fieldName() == "name"
            val fromStem = parent.type() == "scoped_use_list" && current.fieldName() == "list"
            if (fromPath || fromStem) {
                parent.childByField("path")?.let { segments.addAll(0, collectPathSegments(tree, it)) }
            }
            current = parent
        }
        // A trailing `self` names the stem module itself.
        if (segments.size > 1 && segments.last() == "self") {
            segments.removeAt(segments.lastIndex)
        }
        if (segments.isEmpty()) return null
        // `self` gives `.`, `self::x` gives `./x`, `crate::x` gives `crate:x`, and
        // `super::super::x` gives `../../x`.
        return when (segments.first()) {
            "self" -> if (segments.size == 1) "." else "./" + segments.drop(1).joinToString("/")
            "crate" -> "crate:" + segments.drop(1).joinToString("/")
            "super" -> {
                val ups = segments.takeWhile { it == "super" }.size
                val rest = segments.drop(ups)
                val head = List(ups) { ".." }.joinToString("/")
                if (rest.isEmpty()) head else head + "/" + rest.joinToString("/")
            }
            else -> segments.joinToString("/")
        }
    }

    /** The identifier and path-root segments under [path], in order. */
    private fun collectPathSegments(tree: SourceReader, path: SyntaxNode): List<String> =
        path.descendants()
            .filter {
                it.children().isEmpty() &&
                    (it.type() == "identifier" || it.type() in pathRootKeywords)
            }
            .map { tree.textOf(it).trim() }
            .filter { it.isNotEmpty() }
            .toList()

    /** Python: `import pkg.mod` -> `pkg/mod`; `from pkg.mod import X` -> `pkg/mod`. */
    private fun pythonImportPath(
        language: Language,
        tree: SourceReader,
        node: SyntaxNode,
        ancestors: List<SyntaxNode>,
    ): String? {
        if (UsageClassifier(language, tree).containsLiteralContext(ancestors)) return null
        ancestors.firstOrNull { it.type() == "import_from_statement" }?.let { stmt ->
            val moduleName = stmt.childByField("module_name") ?: return null
            if (moduleName !in ancestors) return null
            // Absolute form: the dotted module name up to the node.
            if (moduleName.type() == "dotted_name") {
                if (!isIdentifierNode(node)) return null
                return pathSegmentsUpTo(tree, moduleName, node)
            }
            // Relative form: one leading dot names the current package (`.`),
            // every further dot one level up (`..`, `../..`, …).
            if (moduleName.type() == "relative_import") {
                val prefix = moduleName.childOfType("import_prefix")?.let {
                    tree.textOf(it)
                }?.count { it == '.' } ?: 0
                // `from .m import X` read at `m` gives `./m`. `from ..pkg.mod import X` read at
                // `mod` gives `../pkg/mod`. Three dots give `../..`.
                val parent = if (prefix <= 1) "." else List(prefix - 1) { ".." }.joinToString("/")
                val dotted = moduleName.childOfType("dotted_name")
                if (dotted != null && dotted in ancestors && isIdentifierNode(node)) {
                    val path = pathSegmentsUpTo(tree, dotted, node) ?: return null
                    return "$parent/$path"
                }
                // Read on the dots alone, the parent path itself is returned. No dots gives
                // nothing.
                return if (prefix > 0) parent else null
            }
            return null
        }
        val importStatement = ancestors.firstOrNull { it.type() == "import_statement" } ?: return null
        if (!isIdentifierNode(node)) return null
        // Aliased form (`import a.b as c`) is skipped.
        if (ancestors.takeWhile { it !== importStatement }.any { it.fieldName() == "alias" }) return null
        // Plain form: the dotted path up to and including the node.
        val dotted = ancestors.firstOrNull { it.type() == "dotted_name" } ?: return null
        return pathSegmentsUpTo(tree, dotted, node)
    }

    /**
     * JavaScript/TypeScript style: a path or package token inside `import …
     * from "spec"`, `export … from "spec"`, `require("spec")`, or a dynamic
     * `import("spec")`.
     */
    private fun jsImportPath(
        tree: SourceReader,
        ancestors: List<SyntaxNode>,
        offset: Int,
    ): String? {
        ancestors.firstOrNull {
            it.type() == "import_statement" || it.type() == "export_statement"
        }?.let { stmt ->
            val source = stmt.childByField("source") ?: return null
            // The caret must lie inside the `from` string itself.
            if (offset !in source.startByte() until source.endByte()) return null
            return stringLiteralPathAt(tree, source, offset, allowAtPrefix = true)
        }
        // Only the nearest call is checked. Its callee text must be exactly `require` or `import`,
        // and its first string argument holds the path.
        ancestors.firstOrNull { it.type() == "call_expression" }?.let { call ->
            val callee = call.childByField("function")?.let { tree.textOf(it) }?.trim()
            if (callee != "require" && callee != "import") return null
            val args = call.childByField("arguments") ?: return null
            val str = args.children().firstOrNull { it.type() == "string" } ?: return null
            if (offset !in str.startByte() until str.endByte()) return null
            return stringLiteralPathAt(tree, str, offset, allowAtPrefix = true)
        }
        return null
    }

    /**
     * C/C++/Objective-C style: the file under `#include`, or a module path
     * in an Objective-C `@import`.
     */
    private fun cIncludePath(
        tree: SourceReader,
        node: SyntaxNode,
        ancestors: List<SyntaxNode>,
        offset: Int,
    ): String? {
        // `@import A.B;` — the dotted segments up to the one under the caret.
        val mod = ancestors.firstOrNull { it.type() == "module_import" }
        if (mod != null && isIdentifierNode(node)) {
            return pathSegmentsUpTo(tree, mod, node)
        }
        val include = ancestors.firstOrNull { it.type() == "preproc_include" } ?: return null
        val path = include.childByField("path") ?: return null
        if (offset !in path.startByte() until path.endByte()) return null
        // A last segment containing a dot is a file name. So `#include "a/b.h"` read at `a` gives
        // `./a`, and read at `b.h` gives nothing.
        val spec = stringLiteralPathAt(tree, path, offset, rejectDottedLast = true) ?: return null
        return if (path.type() == "string_literal" && !spec.startsWith(".") && !spec.startsWith("/")) {
            // A quoted include is made explicit as a local file.
            "./$spec"
        } else {
            // Any other path node kind is returned as read.
            spec
        }
    }

    /** C#: the dotted namespace up to and including the position under [node]. */
    private fun csharpNamespacePath(
        language: Language,
        tree: SourceReader,
        node: SyntaxNode,
        ancestors: List<SyntaxNode>,
    ): String? {
        if (!isIdentifierNode(node)) return null
        if (UsageClassifier(language, tree).containsLiteralContext(ancestors)) return null
        ancestors.firstOrNull {
            it.type() == "namespace_declaration" || it.type() == "file_scoped_namespace_declaration"
        }?.let { decl ->
            val name = decl.childByField("name") ?: return null
            if (name !in ancestors) return null
            return pathSegmentsUpTo(tree, name, node)
        }
        val directive = ancestors.firstOrNull { it.type() == "using_directive" } ?: return null
        // An aliased using names no namespace path.
        if (ancestors.takeWhile { it !== directive }.any { it.type() == "name_equals" }) return null
        // The first qualified or simple name child of the directive is the namespace.
        val name = directive.children().firstOrNull {
            it.type() == "qualified_name" || it.type() == "identifier"
        } ?: return null
        if (name !in ancestors) return null
        return pathSegmentsUpTo(tree, name, node)
    }

    /** PHP: the namespace path up to and including the position under [node]. */
    private fun phpNamespacePath(
        language: Language,
        tree: SourceReader,
        node: SyntaxNode,
        ancestors: List<SyntaxNode>,
    ): String? {
        if (!isIdentifierNode(node)) return null
        if (UsageClassifier(language, tree).containsLiteralContext(ancestors)) return null
        ancestors.firstOrNull { it.type() == "namespace_definition" }?.let { ns ->
            val name = ns.childByField("name") ?: return null
            if (name !in ancestors) return null
            return pathSegmentsUpTo(tree, name, node)
        }
        val useClause = ancestors.firstOrNull { it.type() == "namespace_use_clause" }
            ?: return null
        if (ancestors.takeWhile { it !== useClause }.any { it.fieldName() == "alias" }) return null
        val path = useClause.descendants()
            .filter {
                it.children().isEmpty() && isIdentifierNode(it) && it.fieldName() != "alias"
            }
            .toList()
        val at = path.indexOfFirst { it === node }
        if (at < 0) return null
        // A capitalised last segment names a class, not a namespace.
        if (at == path.lastIndex &&
            tree.textOf(node).firstOrNull()?.isUpperCase() == true
        ) {
            return null
        }
        return path.subList(0, at + 1)
            .map { tree.textOf(it).trim() }
            .filter { it.isNotEmpty() }
            .takeIf { it.isNotEmpty() }
            ?.joinToString("/")
    }

    /** Swift: the dotted import path up to and including [node]. */
    private fun swiftImportPath(
        language: Language,
        tree: SourceReader,
        node: SyntaxNode,
        ancestors: List<SyntaxNode>,
    ): String? {
        if (!isIdentifierNode(node)) return null
        if (UsageClassifier(language, tree).containsLiteralContext(ancestors)) return null
        val importDeclaration = ancestors.firstOrNull {
            it.type() == "import_declaration"
        } ?: return null
        val identifier = importDeclaration.childOfType("identifier") ?: return null
        if (identifier !in ancestors) return null
        val path = identifier.descendants()
            .filter { it.children().isEmpty() && isIdentifierNode(it) }
            .toList()
        val at = path.indexOfFirst { it === node }
        if (at < 0) return null
        // A multi-segment path with a capital last is a symbol, not a module;
        // a single capitalised segment is itself a module name.
        if (at > 0 && at == path.lastIndex &&
            tree.textOf(node).firstOrNull()?.isUpperCase() == true
        ) {
            return null
        }
        return path.subList(0, at + 1)
            .map { tree.textOf(it).trim() }
            .filter { it.isNotEmpty() }
            .takeIf { it.isNotEmpty() }
            ?.joinToString("/")
    }

    /** Ruby: the path of a `require 'name'` or `require_relative 'path'`. */
    private fun rubyRequirePath(
        tree: SourceReader,
        ancestors: List<SyntaxNode>,
        offset: Int,
    ): String? {
        val call = ancestors.firstOrNull { it.type() == "call" } ?: return null
        val callee = call.childByField("method")?.let { tree.textOf(it) }?.trim()
        if (callee != "require" && callee != "require_relative") return null
        val args = call.childByField("arguments") ?: return null
        val str = args.children().firstOrNull { it.type() == "string" } ?: return null
        if (offset !in str.startByte() until str.endByte()) return null
        val spec = stringLiteralPathAt(tree, str, offset) ?: return null
        // `require_relative` names a file relative to the requiring one.
        return if (callee == "require_relative" && !spec.startsWith(".")) "./$spec" else spec
    }

    /** Dart: the path of an `import 'spec'`, without a `package:` or `dart:` scheme. */
    private fun dartImportPath(
        tree: SourceReader,
        ancestors: List<SyntaxNode>,
        offset: Int,
    ): String? {
        val import = ancestors.firstOrNull {
            it.type() == "import_or_export" || it.type() == "library_import" || it.type() == "uri"
        } ?: return null
        val str = import.descendants().firstOrNull {
            it.type() == "string_literal" && offset >= it.startByte() && offset < it.endByte()
        } ?: return null
        // `'package:foo/bar.dart'` read at `foo` is cut to `package:foo`, and the scheme is then
        // dropped to give `foo`. Read at `bar.dart` it gives nothing.
        val spec = stringLiteralPathAt(tree, str, offset, rejectDottedLast = true) ?: return null
        return when {
            spec.startsWith("package:") -> spec.removePrefix("package:")
            spec.startsWith("dart:") -> spec.removePrefix("dart:")
            else -> spec
        }
    }

    /**
     * Elixir: the module alias under a `defmodule`/`alias`/`import`/`use`/
     * `require` call, cut at the segment under [offset] and mapped to a
     * snake_case path. The last segment yields nothing.
     */
    private fun elixirAliasPath(
        tree: SourceReader,
        ancestors: List<SyntaxNode>,
        offset: Int,
    ): String? {
        val alias = ancestors.firstOrNull { it.type() == "alias" } ?: return null
        val call = ancestors.firstOrNull { it.type() == "call" } ?: return null
        // The first identifier child of the call names the directive.
        val directive = call.childOfType("identifier")?.let { tree.textOf(it) }?.trim()
            ?: return null
        if (directive !in elixirModuleKeywords) return null
        val text = tree.textOf(alias)
        val relative = offset - alias.startByte()
        if (relative < 0 || relative >= text.length) return null
        val segments = text.split('.')
        // A single-segment alias has no segment before its last one, so it yields nothing.
        if (segments.size < 2) return null
        // Find the segment under the caret, counting UTF-8 bytes.
        var start = 0
        var index = -1
        for (i in segments.indices) {
            // Segments are measured in UTF-8 bytes, each followed by one dot byte.
            val end = start + segments[i].toByteArray(Charsets.UTF_8).size
            if (relative in start until end) {
                index = i
                break
            }
            start = end + 1
        }
        // `alias MyApp.Accounts.User` read at `Accounts` gives `my_app/accounts`; read at `User`
        // it gives nothing.
        if (index < 0 || index == segments.lastIndex) return null
        return segments.subList(0, index + 1).joinToString("/") { toSnakeCase(it) }
    }

    /** `CamelCase` to `camel_case`, keeping acronym runs together. */
    private fun toSnakeCase(name: String): String {
        val builder = StringBuilder(name.length + 4)
        for (i in name.indices) {
            val c = name[i]
            if (c.isUpperCase() && i > 0) {
                val previous = name[i - 1]
                val next = name.getOrNull(i + 1)
                // An underscore goes before a capital that follows a lower-case letter or precedes
                // one: `MyApp` becomes `my_app`, `HTTPServer` becomes `http_server`, and `IOError`
                // becomes `io_error`.
                if (previous.isLowerCase() || next != null && next.isLowerCase()) {
                    builder.append('_')
                }
            }
            builder.append(c.lowercaseChar())
        }
        return builder.toString()
    }

    /** Zig: the path of an `@import("spec")`. */
    private fun zigImportPath(
        tree: SourceReader,
        ancestors: List<SyntaxNode>,
        offset: Int,
    ): String? {
        val builtin = ancestors.firstOrNull { it.type() == "builtin_function" } ?: return null
        val callee = builtin.childOfType("builtin_identifier")?.let { tree.textOf(it) }?.trim()
        if (callee != "@import") return null
        val str = builtin.childOfType("arguments")?.childOfType("string") ?: return null
        if (offset !in str.startByte() until str.endByte()) return null
        val spec = stringLiteralPathAt(tree, str, offset, rejectDottedLast = true) ?: return null
        // A nested path is made explicit as a local file.
        return if ('/' in spec && !spec.startsWith(".") && !spec.startsWith("/")) "./$spec" else spec
    }

    /** The identifier leaves under [container] up to and including [node], joined by `/`. */
    private fun pathSegmentsUpTo(tree: SourceReader, container: SyntaxNode, node: SyntaxNode): String? {
        val path = container.descendants()
            .filter { it.children().isEmpty() && isIdentifierNode(it) }
            .toList()
        val at = path.indexOfFirst { it === node }
        if (at < 0) return null
        return path.subList(0, at + 1)
            .map { tree.textOf(it).trim() }
            .filter { it.isNotEmpty() }
            .takeIf { it.isNotEmpty() }
            ?.joinToString("/")
    }

    /**
     * The `/`-separated path inside a string literal [node], cut after the
     * segment under [offset] (a byte offset).
     */
    private fun stringLiteralPathAt(
        tree: SourceReader,
        node: SyntaxNode,
        offset: Int,
        allowAtPrefix: Boolean = false,
        rejectDottedLast: Boolean = false,
    ): String? {
        val text = tree.textOf(node)
        if (text.length < 2) return null
        val first = text.first()
        val last = text.last()
        val quoted = first == '"' && last == '"' || first == '\'' && last == '\'' ||
            first == '`' && last == '`' || first == '<' && last == '>'
        // Matching outer quotes or angle brackets are stripped; otherwise the whole text is used.
        val trim = if (quoted) 1 else 0
        val inner = text.substring(trim, text.length - trim)
        if (inner.isEmpty() || '\n' in inner) return null
        // The offset is a byte position in the file, so the literal's start and its one-byte
        // opening quote are subtracted.
        val byteOffset = offset - (node.startByte() + trim)
        val bytes = inner.toByteArray(Charsets.UTF_8)
        if (byteOffset < 0 || byteOffset >= bytes.size) return null
        // The caret's position in characters within the unquoted text.
        val charOffset = String(bytes, 0, byteOffset, Charsets.UTF_8).length
        val parts = inner.split('/')
        var start = 0
        var index = -1
        for (i in parts.indices) {
            val end = start + parts[i].length
            // `<=` gives a caret on a `/` to the segment before it. In `a/b/c`, character offsets
            // 0–1 pick `a` and 2–3 pick `b`.
            if (charOffset <= end) {
                index = i
                break
            }
            start = end + 1
        }
        if (index < 0) return null
        // A caret on a dotted last segment, read as a file name, yields nothing.
        if (rejectDottedLast && index == parts.lastIndex && '.' in parts[index]) return null
        // A scoped package (`@scope/name`) keeps its name segment.
        val upTo = if (allowAtPrefix && index == 0 && parts.size >= 2 &&
            parts[0].startsWith("@") && parts[0].length > 1 && parts[1].isNotEmpty()
        ) 1 else index
        // A bare `@` or `~` first segment is dropped from the path.
        if (allowAtPrefix && (parts[0] == "@" || parts[0] == "~")) {
            // `~/lib/x` read at `lib` gives `lib`. Read at `~` it gives nothing.
            if (upTo == 0) return null
            return parts.subList(1, upTo + 1)
                .filter { it.isNotEmpty() }
                .joinToString("/")
                .ifEmpty { null }
        }
        return parts.subList(0, upTo + 1).joinToString("/").ifEmpty { null }
    }

    private fun isIdentifierNode(node: SyntaxNode): Boolean =
        "identifier" in node.type() || node.type() in identifierLikeKinds

    /** The identifier before the member access that holds [node], if any. */
    private fun receiverNameOf(tree: SourceReader, node: SyntaxNode): String? {
        var current = node
        // Climb through single-child wrappers up to a member access.
        while (current.parent() != null &&
            current.parent()!!.children().size == 1 &&
            current.parent()!!.type() !in memberAccessKinds
        ) {
            current = current.parent()!!
        }
        val parent = current.parent() ?: return null
        // The node must sit in a member access kind or fill a member field.
        if (parent.type() !in memberAccessKinds && current.fieldName() !in memberFields) return null
        val index = parent.children().indexOf(current)
        // The first child has nothing before it to act as a receiver.
        if (index <= 0) return null
        // The receiver is the last identifier leaf of the sibling before the member. Where the
        // grammar nests `a.b.c` as `(a.b).c`, reading at `c` gives `b`.
        val receiver = parent.children()[index - 1].descendants()
            .lastOrNull { it.children().isEmpty() && isIdentifierNode(it) }
            ?: return null
        return tree.textOf(receiver).trim()
            .takeIf { it.isNotEmpty() && it.length <= 120 && '\n' !in it }
    }

    /**
     * `index` is a zero-based line index; one past the end gives an empty line.
     */
    private fun lineAt(lines: List<String>, index: Int): String =
        lines.getOrNull(index)?.removeSuffix("\r") ?: ""

    private fun isCallNode(language: Language, node: SyntaxNode): Boolean =
        node.type() in language.calls || node.type() in callKinds

    /** `Type.function` of the declarations enclosing [node], or null at top level. */
    private fun qualifiedDeclarationName(language: Language, tree: SourceReader, node: SyntaxNode): String? {
        val ancestors = node.ancestors().toList()
        // A lambda counts as a function when its parent carries a name.
        val function = ancestors.firstOrNull {
            it.type() in language.functions ||
                (it.type() in lambdaKinds && it.parent()?.childByField("name") != null)
        }
        val functionName = function?.let { declarationNameOf(tree, it) }
        // The type is looked up on its own, so a function nested in a type still carries the
        // type's name.
        val typeName = ancestors.firstOrNull { it.type() in language.types }
            ?.let { declarationNameOf(tree, it) }
        // A method `run` in type `Job` gives `Job.run`. A function named `Job` inside `Job` gives
        // `Job` alone. Top-level code gives null.
        return listOfNotNull(typeName, functionName?.takeIf { it != typeName })
            .joinToString(".")
            .ifEmpty { null }
    }

    /** The declared name of [node]: its `name` field, identifier child, declarator or parent's name. */
    private fun declarationNameOf(tree: SourceReader, node: SyntaxNode): String? {
        // Fallbacks are tried in order: the `name` field, the first identifier child, the first
        // identifier inside a `declarator`, and then the parent's `name`, as for a lambda bound
        // under a name.
        val nameNode = node.childByField("name")
            ?: node.children().firstOrNull { "identifier" in it.type() }
            ?: node.childByField("declarator")?.descendants()?.firstOrNull {
                it.type() == "identifier" || it.type() == "field_identifier"
            }
            ?: node.parent()?.childByField("name")
        // Names over 120 characters or spanning lines are dropped.
        return nameNode?.let { tree.textOf(it).trim() }
            ?.takeIf { it.isNotEmpty() && it.length <= 120 && '\n' !in it }
    }

    private class UsageClassifier(
        private val language: Language,
        private val tree: SourceReader,
    ) {

        fun classify(node: SyntaxNode): UsageKind {
            val path = generateSequence(node) { it.parent() }.toList()
            // Order matters. A site in a string or comment is a plain REFERENCE even inside an
            // import, and an import ancestor wins over declaration, call and write.
            return when {
                containsLiteralContext(path) -> UsageKind.REFERENCE
                path.any { isImportKind(it.type()) } -> UsageKind.IMPORT
                isDeclarationSite(node) -> UsageKind.DECLARATION
                else -> callKind(node, path)
                    ?: if (isWriteTarget(node, path)) UsageKind.WRITE
                    else if (isTypeNode(node)) UsageKind.TYPE
                    else UsageKind.REFERENCE
            }
        }

        /**
         * Whether [path] (node first, root last) runs through a string or
         * comment before reaching an interpolation.
         */
        fun containsLiteralContext(path: List<SyntaxNode>): Boolean {
            for (node in path) {
                // An interpolation above the node ends the walk before any string is reached, so
                // code inside `"${x}"` counts as code. Kinds are matched by substring, so
                // `interpolat` covers every kind that contains it.
                if (interpolationKinds.any { it in node.type() }) return false
                // Any kind whose name contains `string` counts as a literal.
                if (node.isComment() || "string" in node.type()) return true
            }
            return false
        }

        private fun isImportKind(type: String): Boolean =
            "import" in type || type in importStatementKinds

        fun isDeclarationSite(node: SyntaxNode): Boolean {
            val parent = node.parent() ?: return false
            // A name directly under a call is a use, never a declaration.
            if (parent.type() in language.calls) return false
            if (parent.type() !in language.types && parent.type() !in language.functions) {
                // Outside type and function nodes, a `name` field under any kind containing one of
                // [declarationKinds] declares, as for a parameter or a declarator.
                if (node.fieldName() == "name" && declarationKinds.any { it in parent.type() }) {
                    return true
                }
                if (parent.type() == "enum_entry" &&
                    parent.children().firstOrNull { "identifier" in it.type() } === node
                ) {
                    return true
                }
                // Under one of [variableDeclarationKinds], any direct child counts as declared.
                return parent.type() in variableDeclarationKinds
            }
            // A type or function declares only its `name` field, or its first identifier child
            // when it has no such field.
            return parent.childByField("name") === node ||
                (parent.childByField("name") == null &&
                    parent.children().firstOrNull { "identifier" in it.type() } === node)
        }

        /** CALL or NEW when [node] is the callee of the nearest call in [path]. */
        private fun callKind(node: SyntaxNode, path: List<SyntaxNode>): UsageKind? {
            // The nearest call above the node, skipping the node itself; the child just below that
            // call tells the callee apart from an argument or a receiver.
            val at = path.indexOfFirst { it !== node && isCallNode(language, it) }
            if (at < 1) return null
            val call = path[at]
            val child = path[at - 1]
            // Anything reached through the arguments, a trailing lambda or a call suffix is an
            // argument, so in `f(x)` only `f` is a call.
            if (isArgumentNode(child)) return null
            val isCallee = if (child === node) {
                node.fieldName() !in receiverFields
            } else {
                // A deeper child is the callee only if it ends where the node ends. In `a.b()` the
                // member access ends at `b`, so `b` is the callee and `a` is not.
                child.endByte() == node.endByte() && child.fieldName() !in receiverFields
            }
            if (!isCallee) return null
            val text = tree.textOf(node)
            // Explicit creation or `new` kinds are NEW. Elsewhere, languages that spell
            // constructors as plain calls give NEW for a capitalised, non-constant callee: `Foo()`
            // is NEW, while `FOO()` and `foo()` are CALL.
            return if ("creation" !in call.type() && "new" !in call.type()) {
                if (language in constructorByCaseLanguages && isTypeLikeName(text)) UsageKind.NEW else UsageKind.CALL
            } else {
                UsageKind.NEW
            }
        }

        private fun isArgumentNode(node: SyntaxNode): Boolean =
            node.fieldName() in argumentFields ||
                "argument" in node.type() ||
                "lambda" in node.type() ||
                node.type() == "call_suffix"

        /** Whether [node] is the target of the nearest assignment in [path]. */
        private fun isWriteTarget(node: SyntaxNode, path: List<SyntaxNode>): Boolean {
            val at = path.indexOfFirst { candidate ->
                candidate !== node && assignmentKinds.any { it in candidate.type() }
            }
            if (at < 1) {
                // With no enclosing assignment, a write is marked only by a parent kind containing
                // `assignable`.
                return "assignable" in (node.parent()?.type() ?: "")
            }
            val assignment = path[at]
            val child = path[at - 1]
            // The assignment's direct child must end with the node. In `a.b = 1` the target ends
            // at `b`, so `b` is a write and `a` is not.
            if (child.endByte() != node.endByte()) return false
            // Update expressions such as `x++` write their operand whatever slot it fills.
            if ("update" in assignment.type()) return true
            if ("assignable" in child.type()) return true
            // Otherwise the target is the `left` field or, where the grammar gives no field, the
            // first of several children.
            return child.fieldName() == "left" ||
                (child.fieldName() == null && assignment.firstChild() === child &&
                    assignment.children().size > 1)
        }

        private fun isTypeNode(node: SyntaxNode): Boolean {
            // A node whose own kind mentions `type` is a type. So is a child of a type context, or
            // of a `_type` node that is not a call.
            if ("type" in node.type()) return true
            val parent = node.parent() ?: return false
            return parent.type() in typeContextKinds ||
                (parent.type().endsWith("_type") && parent.type() !in language.calls)
        }

        /** Capitalised, but not an all-caps constant. */
        private fun isTypeLikeName(text: String): Boolean {
            // `Foo` and `X` pass. `FOO_1` consists only of capitals, digits and underscores, so it
            // fails.
            if (text.firstOrNull()?.isUpperCase() != true) return false
            if (text.length <= 1) return true
            return !text.all { it.isUpperCase() || it == '_' || it.isDigit() }
        }
    }
}
