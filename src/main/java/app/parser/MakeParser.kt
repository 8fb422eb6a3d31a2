package app.parser

import com.c0x12c.sourceparser.make.MakeAssignment

/**
 * Converts variable and shell-assignment nodes from a shared parser
 * `SourceReader`.
 */
object MakeParser {

    private val assignmentOperators =
        setOf("=", ":=", "::=", ":::=", "?=", "+=", "!=")
    /**
     * Matches if, else or endif with at most one word argument, which may start with !, plus an
     * optional trailing comment. For example, "if !DEBUG # x" matches, but "ifdef DEBUG" does not.
     */
    private val conditionalLine =
        Regex("""^(?:if|else|endif)(?:[ \t]+!?[A-Za-z0-9_]*)?[ \t]*(?:#.*)?$""")
    /** Make's own conditionals: their else and endif lines stay for the grammar to read. */
    private val makeConditional = Regex("""^[ \t]*(?:ifeq|ifneq|ifdef|ifndef)\b""")
    private val assignmentTypes = setOf("variable_assignment", "shell_assignment")
    private val whitespace = Regex("""\s+""")
    /** A `#` that is not escaped as `\#` starts a comment, also after a value. */
    private val trailingComment = Regex("""(?<!\\)#.*""")

    fun parseText(code: String): List<MakeAssignment> =
        parseAssignments(
            ParserBridge.parse(
                "make",
                ArrayDeque<Boolean>().let { open -> code.lines().joinToString("\n") { line -> blankConditionalLine(line, open) } },
            ),
        )

    fun parseAssignments(source: SourceReader): List<MakeAssignment> =
        source.root()
            .childSequence()
            .filter(::isAssignmentNode)
            .mapNotNull { node -> node.toAssignment(source) }
            .toList()

    /** [open] holds one entry per open conditional: true for a blanked `if`, false for Make's own. */
    private fun blankConditionalLine(line: String, open: ArrayDeque<Boolean>): CharSequence {
        if (makeConditional.containsMatchIn(line)) open.addLast(false)
        val blank = conditionalLine.matches(line) && (line.startsWith("if") || open.lastOrNull() != false)
        if (blank && line.startsWith("if")) open.addLast(true)
        if (line.trimStart().startsWith("endif")) open.removeLastOrNull()
        return if (blank) "" else line
    }

    private fun isAssignmentNode(node: SyntaxNode): Boolean =
        node.type() in assignmentTypes

    private fun SyntaxNode.toAssignment(content: SourceReader): MakeAssignment? {
        val nameNode = child("name") ?: return null
        val name = content.textOf(nameNode)
            .trim()
            .takeIf(String::isNotEmpty)
            ?: return null
        // Any text that is not a listed operator falls back to "=".
        val valueStart = child("value")?.valueStart() ?: endOffset()
        // The operator is the text between the name and the value.
        val operator = content.textBetween(nameNode.endOffset(), valueStart)
            .trim()
            .takeIf(assignmentOperators::contains)
            ?: "="

        // The value is split on whitespace after its comment, and lone backslash tokens are
        // dropped. So "a b \" becomes [a, b], and an empty value gives an empty list.
        return MakeAssignment(
            name,
            operator,
            child("value")
                ?.let(content::textOf)
                .orEmpty()
                .replace(trailingComment, "")
                .split(whitespace)
                .filter { it.isNotEmpty() && it != "\\" },
            line(),
        )
    }
}
