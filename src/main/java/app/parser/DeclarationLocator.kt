/*
 * Maps a usage place to a character offset, finds the syntax node at that offset and climbs the
 * tree to a declaration. Both public methods first call prepare, which picks the language, parses
 * the source and returns null when either step fails. DeclarationContext keeps the tree, offset
 * mapper and source lines for one call, and decides which nodes count as declarations, how they
 * are named and which members a type holds. findNamedDeclaration climbs only to the nearest type
 * node, then searches its nested declarations by name.
 */
package app.parser

import com.c0x12c.sourceparser.Language
import com.c0x12c.sourceparser.declaration.Declaration
import com.c0x12c.sourceparser.declaration.DeclaredMember
import com.c0x12c.sourceparser.usage.UsagePlace

/**
 * Resolves a usage place to the declaration that encloses it. A single
 * parse/offset helper backs both [findDeclaration] and
 * [findNamedDeclaration], which matches by name.
 */
object DeclarationLocator {
    /**
     * Node kinds that findIdentifier accepts as a name when a declaration has no "name" child.
     */
    private val identifierTypes: Set<String> = setOf(
        "identifier",
        "simple_identifier",
        "type_identifier",
        "property_identifier",
        "field_identifier",
        "constant",
        "name",
    )

    /**
     * Find the nearest declaration enclosing [place].
     */
    fun findDeclaration(key: String, source: String, place: UsagePlace, language: Language?): Declaration? {
        val ctx = prepare(key, source, language) ?: return null
        // A place that cannot be mapped to an offset yields null rather than a guess.
        val usage = ctx.source.offsetOf(place) ?: return null
        var current: SyntaxNode? = ctx.tree.root.nodeAt(usage)
        // The first declaration found on the way up wins, so the innermost enclosing one is
        // returned; reaching the root without a match gives null.
        while (current != null) {
            if (ctx.isDeclarationNode(current)) return ctx.toDeclaration(current)
            current = current.parentOf()
        }
        return null
    }

    /**
     * Find the type enclosing [place] and return its member declaration called [name].
     */
    fun findNamedDeclaration(
        key: String,
        source: String,
        place: UsagePlace,
        name: String,
        language: Language?,
    ): Declaration? {
        val ctx = prepare(key, source, language) ?: return null
        val usage = ctx.source.offsetOf(place) ?: return null
        val current: SyntaxNode? = ctx.tree.root.nodeAt(usage)

        // The sequence starts at the node under the offset itself, so a place that sits on a type
        // node selects that type.
        val ancestor = generateSequence(current) { it.parentOf() }
            .firstOrNull { ctx.language.types.contains(it.type) }
            ?: return null

        // Candidates come back in source order, so with duplicate names the earliest one is
        // returned.
        val node = ctx.collectDeclarationNodes(ancestor)
            .firstOrNull { ctx.nameOf(it) == name }
            ?: return null

        return ctx.toDeclaration(node)
    }

    private fun prepare(key: String, source: String, language: Language?): DeclarationContext? {
        // An explicit language wins; detection receives the source only through a lambda.
        val resolved = language ?: Language.detect(key) { source } ?: return null
        // Any exception from the parser becomes null, and so does the whole lookup.
        val tree = runCatching { ParserBridge.parse(resolved.id, source) }.getOrNull() ?: return null

        return DeclarationContext(
            language = resolved,
            tree = tree,
            source = OffsetMapper(source),
            lines = source.lines(),
        )
    }

    private fun SyntaxNode.parentOf(): SyntaxNode? {
        return this.parent
    }

    private class DeclarationContext(
        val language: Language,
        val tree: SourceReader,
        val source: OffsetMapper,
        val lines: List<String>,
    ) {
        fun isDeclarationNode(node: SyntaxNode): Boolean {
            // && binds tighter than ||, so the suffix rules never match the parentless root, while
            // the language's type and function kinds match at any level.
            return node.type in language.types ||
                node.type in language.functions ||
                node.parent != null && (
                    node.type.endsWith("_declaration") ||
                        node.type.endsWith("_definition") ||
                        node.type.endsWith("_signature")
                    )
        }

        fun toDeclaration(node: SyntaxNode): Declaration {
            val isType = node.type in language.types
            // An unnamed node falls back to its kind as its name.
            val name = nameOf(node) ?: node.type
            val nameNode = findNameNode(node)

            return Declaration(
                name = name,
                kind = node.type,
                startLine = adjustedStart(node),
                nameLine = nameNode?.startLine ?: node.startLine,
                endLine = node.endLine,
                isType = isType,
                members = if (isType) collectMembers(node) else emptyList(),
            )
        }

        fun nameOf(node: SyntaxNode): String? {
            // Null when no name node is found or its text is unavailable.
            return findNameNode(node)?.let { tree.text(it)?.trim() }
        }

        private fun findNameNode(node: SyntaxNode): SyntaxNode? {
            node.child("name")?.let { return it }
            return findIdentifier(node)
        }

        // Breadth-first search for an identifier at most two levels deep, not entering bodies or blocks.
        private fun findIdentifier(root: SyntaxNode): SyntaxNode? {
            val queue = ArrayDeque<Pair<SyntaxNode, Int>>()
            // Direct children start at depth 1, so grandchildren are checked but never expanded.
            root.children.forEach { queue.addLast(it to 1) }
            while (queue.isNotEmpty()) {
                val (node, depth) = queue.removeFirst()
                if (identifierTypes.contains(node.type)) return node
                // Body and block nodes are never searched, so a name inside a body is not taken
                // for the declaration's own name.
                if (depth >= 2 || node.type.contains("body") || node.type.contains("block")) continue
                node.children.forEach { queue.addLast(it to depth + 1) }
            }
            return null
        }

        private fun collectMembers(node: SyntaxNode): List<DeclaredMember> {
            return collectDeclarationNodes(node)
                .map { member ->
                    DeclaredMember(
                        name = nameOf(member) ?: member.type,
                        kind = member.type,
                        line = member.startLine,
                        text = lines.getOrNull(member.startLine - 1)?.trim().orEmpty(),
                    )
                }
        }

        fun collectDeclarationNodes(node: SyntaxNode): List<SyntaxNode> {
            val out = mutableListOf<SyntaxNode>()
            val stack = ArrayDeque<SyntaxNode>()
            // Children are pushed in reverse so removeLast pops them in source order, giving a
            // preorder walk.
            node.children.asReversed().forEach { stack.addLast(it) }
            while (stack.isNotEmpty()) {
                val current = stack.removeLast()
                // A named declaration is collected without descending into it, so members of
                // nested types are excluded, while unnamed ones are walked through.
                if (isDeclarationNode(current) && nameOf(current) != null) out.add(current) else {
                    // Function nodes are not expanded, so their local declarations never become
                    // members.
                    if (current.type !in language.functions) {
                        current.children.asReversed().forEach { stack.addLast(it) }
                    }
                }
            }
            return out
        }

        // Extends the start line upwards over directly adjacent preceding siblings of the flagged kind.
        private fun adjustedStart(node: SyntaxNode): Int {
            val parent: SyntaxNode = node.parent ?: return node.startLine
            val siblings = parent.children
            var startLine = node.startLine
            val nodeIndex = siblings.indexOf(node)
            if (nodeIndex < 0) return startLine
            var currentIndex = nodeIndex - 1
            while (currentIndex >= 0) {
                val sibling: SyntaxNode = siblings[currentIndex]
                // Only extra siblings can extend the start; the first other sibling stops the
                // scan.
                if (!sibling.isExtra) break
                if (sibling.endLine < startLine - 1) break
                startLine = sibling.startLine
                currentIndex--
            }
            return startLine
        }
    }
}
