/*
 * Walks the top-level children of a parsed `just` source in order and builds a JustRecipe for each
 * named recipe node that is not private. Each recipe's comment comes from a `doc` attribute
 * string, or else from a comment sibling right above it. Its commands are the trimmed, non-blank
 * body lines, and its parameter names come from the header's parameters node.
 */
package app.parser

import com.c0x12c.sourceparser.just.JustRecipe

/**
 * Converts `just` recipe declarations from a shared parser `SourceReader`.
 */
object RecipeParser {
    /**
     * Extracts the public recipes. Recipes whose name is empty or starts with `_`,
     * and recipes carrying a `private` attribute, are skipped.
     */
    fun parseRecipes(source: SourceReader): List<JustRecipe> {
        val root = source.root()
        val topLevelChildren = root.children()

        // Indexes are taken before filtering so that nodeIndex still points into topLevelChildren,
        // which lets the previous sibling be looked up below.
        return topLevelChildren
            .withIndex()
            .filter { (_, node) -> node.type() == "recipe" }
            .mapNotNull { (nodeIndex, recipeNode) ->
                val header = recipeNode.findChild("recipe_header") ?: return@mapNotNull null
                val name = header.child("name")?.let(source::textOf) ?: return@mapNotNull null
                if (name.isEmpty() || name.startsWith("_")) return@mapNotNull null

                val attributes = recipeNode.children()
                    .filter { it.type() == "attribute" }

                if (attributes.any { attribute ->
                        attribute.childSequence().any { child ->
                            child.type() == "identifier" && source.textOf(child) == "private"
                        }
                    }
                ) {
                    return@mapNotNull null
                }

                // The first attribute that yields a doc string wins, and it takes precedence over
                // any comment found above the recipe.
                val doc = attributes.firstNotNullOfOrNull { extractDocString(source, it) }

                // A comment counts only when it ends on the line right above the first attribute or the header.
                val commentDoc = topLevelChildren
                    .getOrNull(nodeIndex - 1)
                    ?.takeIf { sibling ->
                        val firstDecorator = attributes.firstOrNull() ?: header
                        sibling.type() == "comment" &&
                            sibling.endLine() == firstDecorator.line() - 1
                    }
                    ?.let { source.textOf(it).trimStart('#', ' ').trim() }
                    ?.takeIf(String::isNotEmpty)

                val comment = doc ?: commentDoc

                val body = recipeNode.findChild("recipe_body")
                // A recipe without a body gets an empty command list.
                val commands = body
                    ?.children()
                    .orEmpty()
                    .filter { it.type() == "recipe_line" }
                    .map { source.textOf(it).trim() }
                    .filter(String::isNotEmpty)

                JustRecipe(
                    name,
                    header.line(),
                    commands,
                    comment,
                    parseParameterNames(source, header),
                )
            }
    }

    private fun extractDocString(source: SourceReader, attribute: SyntaxNode): String? {
        val children = attribute.childSequence().drop(1).toList()

        if (children.none { it.type() == "identifier" && source.textOf(it) == "doc" }) {
            return null
        }

        val stringNode = children.firstOrNull { it.type().contains("string") }
            ?: return null

        val raw = source.textOf(stringNode).trim()

        // All leading and trailing quote characters are stripped, so `"build it"` gives `build
        // it`, and a string that is empty after trimming yields null.
        return raw
            .trim('"', '\'')
            .trim()
            .takeIf(String::isNotEmpty)
    }

    private fun parseParameterNames(source: SourceReader, header: SyntaxNode): List<String> {
        val parameters = header.findChild("parameters")
            ?.children()
            .orEmpty()

        return parameters.mapNotNull { node ->
            val text = source.textOf(node).trim()

            // A parameter with a default (its text contains `=`) is dropped, and a variadic one
            // counts only when it starts with `+`, so `$name` and `+$files` give `name` and
            // `files`.
            val isParameter = when (node.type()) {
                "parameter" -> !text.contains('=')
                "variadic_parameter" -> text.startsWith("+") && !text.contains('=')
                else -> false
            }

            if (!isParameter) {
                return@mapNotNull null
            }

            if (node.type() == "variadic_parameter") {
                text.removePrefix("+").removePrefix("$")
            } else {
                text.removePrefix("$")
            }
        }
    }
}
