package app.parser

import com.c0x12c.sourceparser.Language
import com.c0x12c.sourceparser.parse.ParsedBlock

/**
 * Walks one indexed symbol and turns the source lines that run into deterministic,
 * plain-English steps, classified from the parser's node-type names and the source text each
 * node covers.
 */
internal class BlockSummarizer(
    private val language: Language,
    private val source: SourceReader,
) {
    /**
     * Builds the block list for one symbol: a leading "entry" step that frames the symbol, followed
     * by harvested body statements. The result is limited to the symbol's line range, keeps one
     * block per line, is sorted by line and capped at 150 blocks.
     */
    fun summarize(entry: SyntaxNode, body: SyntaxNode?, name: String): List<ParsedBlock> {
        val blocks = mutableListOf<ParsedBlock>()
        blocks.add(
            ParsedBlock(
                entry.startLine(),
                entry.startLine(),
                "entry",
                entry.type(),
                "Enter $name",
                source.snippet(entry),
            ),
        )
        if (body != null) {
            // The body is either a block node (walk its children) or a bare expression whose own
            // calls and branches are the steps.
            if (body.type() in BLOCK_TYPES) {
                collectBlocks(body, blocks, depth = 0)
            } else {
                // A bare expression body is one step itself, plus any blocks nested in it.
                addBlock(body, blocks)
                collectNestedBlocks(body, blocks, depth = 0)
            }
        }

        // Body lines beyond the entry node are kept. With no body, the elvis gives 0 and the
        // entry's own end line bounds the range.
        val bodyEnd = maxOf(entry.endLine(), body?.endLine() ?: 0)
        // distinctBy runs before sorting and keeps the first block added for a line, so the entry
        // step always wins over a body statement on the same line, as in a one-line function. The
        // 150 cap is applied after sorting, so it keeps the earliest lines.
        return blocks
            .filter { it.line >= entry.startLine() && it.line <= bodyEnd }
            .distinctBy { it.line }
            .sortedBy { it.line }
            .take(150)
    }

    /**
     * Descends through nested block nodes collecting one step per statement. A non-block child
     * also has the statements nested inside it harvested by [collectNestedBlocks].
     */
    private fun collectBlocks(node: SyntaxNode, blocks: MutableList<ParsedBlock>, depth: Int) {
        // The depth counter is shared with collectNestedBlocks, so deep nesting stops being
        // harvested after 40 levels instead of recursing further.
        if (depth > 40) return
        node.namedChildren().forEach { child ->
            if (child.isExtra()) return@forEach
            if (child.type() in BLOCK_TYPES) {
                collectBlocks(child, blocks, depth + 1)
            } else {
                addBlock(child, blocks)
                collectNestedBlocks(child, blocks, depth + 1)
            }
        }
    }

    /**
     * Harvests step blocks from inside [node]'s subtree without adding [node] itself. Nodes whose
     * type is in [language]'s `types` (nested declarations) are skipped so their bodies are not
     * flattened into the parent's list.
     */
    private fun collectNestedBlocks(node: SyntaxNode, blocks: MutableList<ParsedBlock>, depth: Int) {
        if (depth > 40) return
        node.namedChildren().forEach { child ->
            if (child.type() in language.types) return@forEach
            // A block found inside an expression, such as an if's consequence, switches back to
            // collectBlocks so each of its statements gets its own step.
            if (child.type() in BLOCK_TYPES) {
                collectBlocks(child, blocks, depth + 1)
            } else {
                // A non-block child is not a step itself. It is only searched for blocks deeper
                // down.
                collectNestedBlocks(child, blocks, depth + 1)
            }
        }
    }

    /** Appends a step for [node], unwrapping an `expression_statement`-style wrapper first so the
     * step's kind/detail describe the real statement rather than its wrapper. */
    private fun addBlock(node: SyntaxNode, blocks: MutableList<ParsedBlock>) {
        val statement = unwrapStatement(node)
        val (kind, detail) = describeNode(statement)
        blocks.add(
            ParsedBlock(
                node.startLine(),
                node.endLine(),
                kind,
                statement.type(),
                detail.take(60),
                source.snippet(node),
            ),
        )
    }

    /**
     * Peels [node] down to the statement it wraps: a [WRAPPER_TYPES] node holding a single child
     * is replaced by that child, and an `await`/`try`/`defer`/`go` expression wrapping a call is
     * treated as that call itself.
     */
    private fun unwrapStatement(node: SyntaxNode): SyntaxNode {
        var current = node
        // A wrapper is only replaced when it has exactly one named child. Otherwise the wrapper
        // itself is described.
        if (current.type() in WRAPPER_TYPES && current.namedChildren().size == 1) {
            current = current.namedChildren().first()
        }
        // An await/try/defer/go node is only peeled when its first named child is a call, so
        // `await x` stays as the wrapper.
        if (current.type() in ASYNC_WRAPPER_TYPES) {
            val inner = current.firstNamedChild()
            if (inner != null && callName(inner) != null) return inner
        }
        return current
    }

    /**
     * Classifies a statement into a step kind ("throw", "return", "branch", "loop", "assign",
     * "call" or "statement") and a readable detail, from its node type, the underscore-separated
     * parts of that type, its source text and the name of the call it makes.
     */
    private fun describeNode(node: SyntaxNode): Pair<String, String> {
        val type = node.type()
        val text = source.text(node).trimStart()
        // Parts are whole words, so "if_statement" matches "if" but no part matches by substring.
        val parts = type.split('_').toSet()
        val call = callName(node)
        // Order matters. Throw is checked before return, branch and call because Ruby `raise` is
        // an ordinary call node and Kotlin's jump_expression also covers return, break and
        // continue. Break and continue fall through to later checks.
        if (type in THROW_TYPES || (type in JUMP_TYPES && text.startsWith("throw"))) {
            return "throw" to describeThrow(node)
        }
        if (language == Language.RUBY && type == "call" && call in setOf("raise", "fail")) {
            return "throw" to describeThrow(node)
        }
        if (type == "macro_invocation" &&
            (text.startsWith("panic!") || text.startsWith("unreachable!") || text.startsWith("todo!"))
        ) {
            return "throw" to "Panic"
        }
        if (type == "return_statement" || type == "return" || type == "return_expression" ||
            (type in JUMP_TYPES && text.startsWith("return"))
        ) {
            return "return" to describeReturn(text)
        }
        if (parts.any { it in BRANCH_TYPES }) return "branch" to describeBranch(node, parts)
        if (parts.any { it in LOOP_TYPES }) return "loop" to describeLoop(node)
        // Iteration calls are tested before the generic call check, so `items.forEach { }` reads
        // as "Loop with forEach".
        if (call != null && call in ITERATION_CALLS) return "loop" to "Loop with $call"
        if (parts.any { it in ASSIGNMENT_TYPES }) return "assign" to describeAssignment(node)
        if (call != null) return "call" to "Call $call()"
        // Example: type "identifier" contains a literal substring, so it reads as "Evaluate to
        // <text>". A type such as "import_statement" reads as "Run this statement".
        if (!type.endsWith("expression") && LITERAL_TYPES.none { type.contains(it) }) {
            return "statement" to "Run this statement"
        }
        return "statement" to (shortText(node, 28)?.let { "Evaluate to $it" } ?: "Evaluate to a value")
    }

    /**
     * Resolves the call target from the node's `name`/`method`/`function`/`type`/`constructor`
     * field (per node type), falling back to its first named child, then returns the last
     * identifier-looking token in that target's text before the first `(`.
     */
    private fun callName(node: SyntaxNode): String? {
        // Only call-like node types resolve a name. Every other node gives null, which is what
        // lets unwrapStatement and describeAssignment use this as a call test.
        if (node.type() !in language.calls && node.type() !in setOf("call_expression", "call", "method_invocation")) {
            return null
        }
        // For Ruby "call" only the `method` field is used, with no first-child fallback, so
        // `obj.save(x)` yields "save". A missing field makes the whole lookup return null.
        val target = when (node.type()) {
            "method_invocation", "member_call_expression", "scoped_call_expression" ->
                node.childByField("name")
            "call" -> if (language == Language.RUBY) node.childByField("method") else node.childByField("function") ?: node.firstNamedChild()
            "object_creation_expression", "new_expression" ->
                node.childByField("type") ?: node.childByField("constructor") ?: node.firstNamedChild()
            else -> node.childByField("function") ?: node.firstNamedChild()
        } ?: return null

        // Example: a target of `self.client.send` gives "send", the last identifier before any
        // "(".
        val text = source.text(target).substringBefore('(')
        return LAST_IDENTIFIER.find(text)?.value
    }

    /**
     * Collapses whitespace, strips surrounding parens and returns [node]'s source text only if it
     * is non-empty and at most [maxLen] characters; used for operands like collections,
     * conditions and case values.
     */
    private fun shortText(node: SyntaxNode?, maxLen: Int = 32): String? {
        if (node == null) return null
        val flat = source.text(node).replace(WHITESPACE, " ").trim().removeSurrounding("(", ")").trim()
        return flat.takeIf { it.isNotEmpty() && it.length <= maxLen }
    }

    /** Returns a readable condition: the single `condition` child's short source text, otherwise
     * the part of the node's header after its first word. */
    private fun conditionText(node: SyntaxNode): String? {
        val children = node.childrenByField("condition")
        val expr = children.joinToString(" ") { source.text(it) }.trim()
        // Text that is only "let", "var" or "case", or a condition split over several children, is
        // not quoted. The header is used instead.
        if (expr.isNotEmpty() && expr !in setOf("let", "var", "case") && children.size <= 1) {
            return shortText(children.firstOrNull(), 36)
        }
        // Header fallback example: `if x > 0 {` loses its "{" and first word to give "x > 0".
        // Anything over 36 characters yields null.
        val header = source.snippet(node, 120).removeSuffix("{").trim()
        val tail = header.substringAfter(' ', "").trim()
        return tail.takeIf { it.isNotEmpty() && it.length <= 36 }
    }

    /**
     * Classifies a branch node from the underscore-separated parts of its type name and returns a
     * readable summary: "Otherwise", "Guard <condition>", "Match a case", "Match on <value>", or
     * "Check <condition>".
     */
    private fun describeBranch(node: SyntaxNode, kinds: Set<String>): String = when {
        // The checks run in order, so "switch_case" (containing both "switch" and "case") reads as
        // "Match a case", while "when_expression" reads as "Match on <subject>".
        kinds.contains("else") -> "Otherwise"
        kinds.contains("guard") -> conditionText(node)?.let { "Guard $it" } ?: "Guard a condition"
        kinds.any { it in setOf("case", "entry", "condition", "pattern") } -> "Match a case"
        kinds.any { it in setOf("switch", "when", "match", "select") } -> {
            val subject = node.childByField("value") ?: node.childByField("condition") ?: node.childByField("subject")
            shortText(subject)?.let { "Match on $it" } ?: "Match a value"
        }
        else -> conditionText(node)?.let { "Check $it" } ?: "Check a condition"
    }

    /** Classifies a loop node into a readable summary — iterating over an operand, looping while
     * a condition holds, or a generic "Repeat a loop" — from whichever field name the grammar
     * used for that operand. */
    private fun describeLoop(node: SyntaxNode): String {
        // The first-named-child fallback applies only to foreach_statement and Kotlin. It skips
        // the loop variable or pattern, extras, blocks and the body field. In a Kotlin while or
        // do-while it is the condition, not an iterable.
        val iterable = node.childByField("right") ?: node.childByField("value")
            ?: node.childByField("collection") ?: node.childByField("iterable")
            ?: node.namedChildren().firstOrNull {
                it.type() !in setOf("variable_declaration", "multi_variable_declaration", "pattern") &&
                    !it.isExtra() && it.type() !in BLOCK_TYPES && it.fieldName() != "body"
            }
                .takeIf { node.type() == "foreach_statement" || language == Language.KOTLIN }
        val condition = node.childByField("condition") ?: node.firstChildOfType("for_clause")?.childByField("condition")
            ?: iterable.takeIf { language == Language.KOTLIN && "while" in node.type() }
        // The iterable is preferred. If its text is over 32 characters, the condition is tried
        // next.
        return shortText(iterable?.takeIf { it !== condition })?.let { "Loop over $it" }
            ?: shortText(condition)?.let { "Loop while $it" }
            ?: "Repeat a loop"
    }

    /** Strips the leading `return` keyword and trailing `;` from the return statement's source
     * and formats what's left as "Return <value>", or a generic "Return a value"/"Return" when
     * there's no value or it's too long to quote. */
    private fun describeReturn(text: String): String {
        // Example: "return x + 1;" becomes "Return x + 1". A bare "return;" becomes "Return".
        val value = text.removePrefix("return").trim().removeSuffix(";").replace(WHITESPACE, " ")
        return when {
            value.isEmpty() -> "Return"
            value.length <= 32 -> "Return $value"
            else -> "Return a value"
        }
    }

    /**
     * Finds what's being thrown from the first construction/call/constant node in the `throw`'s
     * traversal (skipping the first element): a constant's source text stands in directly,
     * anything else goes through [callName]. Falls back to a generic "Throw an error" when
     * nothing recognisable is found.
     */
    private fun describeThrow(node: SyntaxNode): String {
        // The first element is dropped so that for a Ruby `raise`/`fail` call, which is itself a
        // "call" node, the raise call is not picked as the thrown value.
        val operand = node.descendants().drop(1).firstOrNull { child ->
            child.type() in setOf(
                "new_expression", "object_creation_expression", "call_expression", "call", "constant",
            )
        }
        val what = when (operand?.type()) {
            "constant" -> operand?.let { source.text(it) }
            else -> callName(operand ?: return "Throw an error")
        }
        return if (what != null) "Throw $what" else "Throw an error"
    }

    /**
     * Builds a "Set/Update ..." description for a local-variable declaration or assignment:
     * reads the declared/assigned name via [DeclaredNames], finds the initialising/assigned
     * value (resolving through a `variable_declarator`/`init_declarator` child when the grammar
     * wraps the value there), and appends "from <call>()" when that value is itself a call whose
     * name [callName] can resolve.
     */
    private fun describeAssignment(node: SyntaxNode): String {
        // Some grammars put the name on a wrapped child rather than on the node, so the first
        // named child is tried second.
        val name = declaredNames(node, source).firstOrNull()
            ?: declaredNames(node.firstNamedChild() ?: node, source).firstOrNull()
        val declarator = node.namedChildren().firstOrNull { it.type() in setOf("variable_declarator", "init_declarator") }
        val value = node.childByField("value") ?: node.childByField("right")
            ?: declarator?.let { it.childByField("value") ?: it.childByField("right") }
            ?: node.namedChildren().lastOrNull()
        // Example: `val user = repo.find(id)` gives "Set user from find()".
        val fromCall = value?.takeIf { it.type() in language.calls || it.type() in setOf("call_expression", "call") }?.let(::callName)
        return when {
            name != null && fromCall != null -> "Set $name from $fromCall()"
            name != null -> "Set $name"
            else -> "Update a value"
        }
    }

    companion object {
        /** Matches any run of whitespace; replaced by a single space. */
        private val WHITESPACE = Regex("\\s+")

        /**
         * Matches the last identifier-like token in the text, i.e. one followed only by
         * non-identifier characters, so a chained or qualified target yields its final name.
         */
        private val LAST_IDENTIFIER = Regex("[A-Za-z_$][A-Za-z0-9_$]*(?=[^A-Za-z0-9_$]*\$)")

        /** Node-type names treated as block containers when walking a body's children. */
        private val BLOCK_TYPES: Set<String> = setOf(
            "block", "statement_block", "compound_statement", "statements", "statement_list", "body_statement",
            "function_body", "control_structure_body", "constructor_body", "do_block", "then", "else", "else_clause", "elif_clause",
            "switch_body", "switch_block", "switch_block_statement_group", "switch_section", "switch_rule",
            "when_entry", "case_clause", "switch_case", "expression_case", "default_case", "type_case", "communication_case",
            "catch_clause", "finally_clause", "lambda_literal", "match_block", "case_statement_body", "colon_block",
            "ensure", "rescue", "when", "begin_block", "end_block", "enum_body_declarations",
        )

        /** Statement wrappers that [unwrapStatement] replaces by their single child. */
        private val WRAPPER_TYPES: Set<String> = setOf("expression_statement", "jump_expression_statement")

        /** Expression wrappers around a call (`await`, `try`, `defer`, `go`) that [unwrapStatement] peels off to surface the inner call. */
        private val ASYNC_WRAPPER_TYPES: Set<String> = setOf("await_expression", "try_expression", "defer_statement", "go_statement")

        /** Generic jump node types that may be a `throw` or a `return`; [describeNode] checks how the source text starts. */
        private val JUMP_TYPES: Set<String> = setOf("jump_expression", "control_transfer_statement")

        /** Dedicated `throw` statement/expression node types. */
        private val THROW_TYPES: Set<String> = setOf("throw_statement", "throw_expression", "raise_statement")

        /** Branch/decision words, matched against the underscore-separated parts of a node's type name. */
        private val BRANCH_TYPES: Set<String> = setOf("if", "elif", "else", "switch", "when", "match", "guard", "case", "unless", "conditional", "ternary", "select")

        /** Loop words, matched against the underscore-separated parts of a node's type name. */
        private val LOOP_TYPES: Set<String> = setOf("for", "foreach", "while", "do", "loop", "repeat", "until")

        /** Collection-iteration call names that read as looping, surfaced as a "Loop with <name>" step. */
        private val ITERATION_CALLS: Set<String> = setOf(
            "forEach", "forEachIndexed", "map", "mapNotNull", "flatMap", "filter", "onEach",
            "each", "each_with_index", "each_pair", "times", "upto", "downto",
            "reduce", "fold",
        )

        /** Type-name substrings that make [describeNode] describe a non-expression node as "Evaluate to ..." rather than "Run this statement". */
        private val LITERAL_TYPES: List<String> = listOf(
            "literal", "identifier", "string", "constant", "number", "integer", "float", "null", "nil", "true", "false",
        )

        /** Parts of an assignment/declaration node's type name; [describeNode] matches any of these to route a node to [describeAssignment]. */
        private val ASSIGNMENT_TYPES: Set<String> = setOf("assignment", "declaration", "declarator", "short", "lexical", "augmented", "update", "inc", "dec")
    }
}
