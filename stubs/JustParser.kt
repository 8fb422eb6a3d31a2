// Stand-in for a justfile grammar, which no registry serves: a small line parser that builds the
// tree RecipeParser reads (comment, recipe, attribute, recipe_header, parameters, recipe_body),
// with the lines and byte offsets a tree-sitter grammar would give. It reads nothing else.
package app.parser

import com.c0x12c.sourceparser.usage.UsagePlace

internal object JustParser {
    private val header = Regex("""^@?([A-Za-z_][\w-]*)([^:]*):(?!=).*$""")
    private val parameter = Regex("""[+*]?\$?[A-Za-z_][\w-]*(?:=(?:'[^']*'|"[^"]*"|\S+))?""")
    private val attributeToken = Regex("""[A-Za-z_][\w-]*|'[^']*'|"[^"]*"|\S""")

    fun parse(text: String): SourceReader {
        val bytes = text.toByteArray(Charsets.UTF_8)
        val lines = text.split('\n')
        val offsets = OffsetMapper(text)
        // The byte offset of character [column] of line [index]; both lie inside the text.
        fun byteAt(index: Int, column: Int) = offsets.offsetOf(UsagePlace(index, column))!!
        // A node of [type] over line [index] (0-based), from character [from] to [to] of that line.
        fun node(parent: SyntaxNode?, type: String, index: Int, from: Int = 0, to: Int = lines[index].length, named: Boolean = true, field: String? = null) =
            SyntaxNode(
                type, named, type == "comment", false, field,
                byteAt(index, from), byteAt(index, to), index + 1, index + 1, parent,
            ).also { parent?.all?.add(it) }
        // A node over lines [first] to [last], whole.
        fun block(parent: SyntaxNode, type: String, first: Int, last: Int) =
            SyntaxNode(type, true, false, false, null, byteAt(first, 0), byteAt(last, lines[last].length), first + 1, last + 1, parent).also { parent.all.add(it) }

        val root = SyntaxNode("source_file", true, false, false, null, 0, bytes.size, 1, lines.size, null)
        var index = 0
        while (index < lines.size) {
            val line = lines[index]
            if (line.startsWith("#")) node(root, "comment", index)
            if (line.startsWith("[") || header.matches(line)) {
                var at = index
                while (at < lines.size && lines[at].startsWith("[")) at++
                val match = header.matchEntire(lines.getOrElse(at) { "" })
                if (match == null) {
                    index = at
                    continue
                }
                // The body runs over the indented and blank lines below the header.
                var last = at
                while (last + 1 < lines.size && (lines[last + 1].isBlank() || lines[last + 1].first().isWhitespace())) last++
                while (last > at && lines[last].isBlank()) last--
                val recipe = block(root, "recipe", index, last)
                for (attributeLine in index until at) {
                    val attribute = node(recipe, "attribute", attributeLine)
                    attributeToken.findAll(lines[attributeLine]).forEach {
                        val word = it.value.first().isLetter() || it.value.first() == '_'
                        val type = if (word) "identifier" else if (it.value.length > 1) "string" else it.value
                        node(attribute, type, attributeLine, it.range.first, it.range.last + 1, named = word || it.value.length > 1)
                    }
                }
                val head = node(recipe, "recipe_header", at)
                val name = match.groups[1]!!.range
                val parameters = match.groups[2]!!.range
                node(head, "identifier", at, name.first, name.last + 1, field = "name")
                val list = node(head, "parameters", at, parameters.first, parameters.last + 1)
                parameter.findAll(match.groupValues[2]).forEach {
                    val from = parameters.first + it.range.first
                    node(list, if (it.value.first() in "+*") "variadic_parameter" else "parameter", at, from, from + it.value.length)
                }
                node(head, ":", at, parameters.last + 1, parameters.last + 2, named = false)
                if (last > at) {
                    val body = block(recipe, "recipe_body", at + 1, last)
                    (at + 1..last).filter { lines[it].isNotBlank() }.forEach { node(body, "recipe_line", it) }
                }
                index = last
            }
            index++
        }
        return SourceReader(bytes, root)
    }
}
