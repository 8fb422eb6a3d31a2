/*
 * Finds nox sessions among the top-level decorated function definitions of a parsed Python module.
 * findSessionCall picks the first decorator that refers to session, either bare or through nox,
 * nox_poetry or nox_uv, and returns that decorator's expression. The name and default keyword
 * arguments, read only when that expression is a call, adjust the session. docSummary supplies the
 * first non-blank docstring line as the description. Only direct children of the root are
 * inspected, so nested functions and class methods are not found.
 */
package app.parser

import com.c0x12c.sourceparser.nox.NoxSession

object NoxSessionParser {

    private val noxToolNames = setOf("nox", "nox_poetry", "nox_uv")

    fun findNoxSessions(reader: SourceReader): List<NoxSession> {
        return reader.root.children
            .filter { it.type == "decorated_definition" }
            .mapNotNull { definition ->
                val function = definition.field("definition") ?: return@mapNotNull null
                if (function.type != "function_definition") return@mapNotNull null

                val sessionDecorator = definition.children
                    .filter { it.type == "decorator" }
                    .firstOrNull { findSessionCall(reader, it) != null }
                    ?: return@mapNotNull null

                // A bare decorator (no call) has no keyword arguments
                val call = findSessionCall(reader, sessionDecorator)
                    ?.takeIf { it.type == "call" }
                val arguments = call?.field("arguments")?.children ?: emptyList()
                // associate keeps the last value when a keyword repeats, and the mapped value is
                // null if the keyword has no value field.
                val keywordArguments = arguments
                    .filter { it.type == "keyword_argument" }
                    .associate { keyword ->
                        val name = keyword.field("name") ?: keyword
                        reader.text(name).trim() to keyword.field("value")
                    }

                // For example, @nox.session(name="lint") on def run_lint gives "lint". If the
                // value is not a plain string literal, such as an f-string with interpolation, the
                // name falls back to run_lint.
                val name = keywordArguments["name"]?.let { stringValue(reader, it) }
                    ?: function.field("name")?.let(reader::text)
                    ?: return@mapNotNull null

                // Only the literal text False disables a session, so default=0 or default=None
                // still count as enabled.
                val enabledByDefault = keywordArguments["default"]
                    ?.let { reader.text(it).trim() != "False" }
                    ?: true

                NoxSession(
                    name = name,
                    line = sessionDecorator.startLine,
                    description = function.docSummary(reader),
                    enabledByDefault = enabledByDefault
                )
            }
    }

    /**
     * Returns the decorator's expression, either the call or the bare reference, when it names
     * session, and null otherwise. Leading extra nodes are skipped.
     */
    private fun findSessionCall(reader: SourceReader, decorator: SyntaxNode): SyntaxNode? {
        val expression = decorator.children.firstOrNull { !it.isExtra } ?: return null
        val target = if (expression.type == "call") {
            expression.field("function") ?: return null
        } else {
            expression
        }

        // A bare session identifier is accepted whatever it was imported from. The attribute form
        // needs the object's exact text to be in noxToolNames.
        val isSession = when (target.type) {
            "identifier" -> reader.text(target) == "session"
            "attribute" -> {
                val attribute = target.field("attribute") ?: return null
                reader.text(attribute) == "session" &&
                    target.field("object")?.let(reader::text) in noxToolNames
            }
            else -> false
        }
        return expression.takeIf { isSession }
    }

    /**
     * A literal with no string_content child, such as "", yields an empty string rather than null.
     */
    private fun stringValue(reader: SourceReader, node: SyntaxNode): String? =
        if (node.type == "string" && node.children.none { it.type == "interpolation" }) {
            node.children.firstOrNull { it.type == "string_content" }
                ?.let(reader::text)
                .orEmpty()
        } else {
            null
        }

    /**
     * The docstring is the first non-extra statement of the body, unwrapped when it is an
     * expression statement with a single child.
     */
    private fun SyntaxNode.docSummary(reader: SourceReader): String? {
        val statement = field("body")?.children?.firstOrNull { !it.isExtra } ?: return null
        val expression = statement.takeIf { it.type == "expression_statement" }?.children?.singleOrNull()
            ?: statement
        return expression.takeIf { it.type == "string" }
            ?.let { stringValue(reader, it) }
            ?.lineSequence()
            ?.map(String::trim)
            ?.firstOrNull { it.isNotEmpty() }
    }
}
