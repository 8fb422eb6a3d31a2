/*
 * Turns the top-level rules of a parsed Makefile syntax tree into MakeTarget entries, one for each
 * usable target name a rule declares. For every rule it collects the non-blank recipe lines, an
 * optional description and the literal prerequisites. All target names of that rule then share
 * these values. Target names that start with a dot or contain '%' or '$' produce no entry.
 */
package app.parser

import com.c0x12c.sourceparser.make.MakeTarget

object MakeTargetParser {

    fun parseMakeTargets(reader: SourceReader): List<MakeTarget> {
        val children = reader.root.children
        // withIndex keeps each rule's position among its siblings, so the node just before it can
        // be checked for a comment.
        return children
            .withIndex()
            .filter { it.value.type == "rule" }
            .flatMap { (index, rule) ->
                val recipe = rule.findChild("recipe")
                    ?.children
                    ?.filter { it.type == "recipe_line" }
                    ?.map { reader.text(it).trim() }
                    ?.filter { it.isNotEmpty() }
                    ?: emptyList()

                val description = (rule.findChild("comment")
                    ?: children.getOrNull(index - 1)
                        ?.takeIf { it.type == "comment" && it.endLine == rule.startLine - 1 })
                    ?.let { reader.text(it).trimStart('#', ' ').trim() }
                    ?.takeIf { it.isNotEmpty() }

                // Explicit prerequisites only (exclude automatic/variable dependencies)
                val prerequisites = rule.children
                    .filter { it.type == "prerequisites" }
                    .flatMap { group -> group.children }
                    .filter { it.type == "word" }
                    .map { reader.text(it).trim() }
                    .filter { it.isNotEmpty() && !it.contains('$') }

                // A rule such as "a b: c" yields two MakeTargets with the same line, recipe and
                // prerequisites. A rule without a targets node yields none.
                rule.findChild("targets")
                    ?.children
                    ?.map { reader.text(it).trim() }
                    ?.filter { name ->
                        name.isNotEmpty() &&
                        !name.startsWith(".") && // exclude pseudo-targets like .PHONY, .DEFAULT
                        !name.contains('%') && // exclude pattern rules
                        !name.contains('$') // exclude variable-expanded targets
                    }
                    ?.map { targetName ->
                        MakeTarget(
                            name = targetName,
                            line = rule.startLine,
                            recipe = recipe,
                            description = description,
                            prerequisites = prerequisites
                        )
                    } ?: emptyList()
            }
    }
}
