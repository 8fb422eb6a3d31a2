package app.parser

import com.c0x12c.sourceparser.bazel.StarlarkCall
import com.c0x12c.sourceparser.bazel.StarlarkString

/**
 * Pulls top-level call expressions out of a parsed Python/Starlark file:
 * both expression statements (`maven.install(...)`) and assignments
 * (`x = go_repository(...)`). Keyword arguments are flattened into string /
 * boolean / list maps.
 */
object CallExtractor {

    fun extractCalls(reader: SourceReader): List<StarlarkCall> {
        val result = mutableListOf<StarlarkCall>()
        // Only direct children of the root are examined, so calls nested inside functions or
        // conditionals are never collected.
        for (statement in reader.root.children) {
            val node = when (statement.type) {
                "expression_statement" -> statement.children.firstOrNull { !it.isExtra }
                else -> statement
            } ?: continue
            // An assignment counts only when its right side is itself a call; `x = f(...) + 1` is
            // skipped.
            val call = when (node.type) {
                "call" -> node
                "assignment" -> node.child("right")?.takeIf { it.type == "call" }
                else -> null
            } ?: continue
            buildCall(reader, call)?.let { result.add(it) }
        }
        return result
    }

    private fun buildCall(reader: SourceReader, call: SyntaxNode): StarlarkCall? {
        val function = call.child("function")
        // Only plain names and dotted attributes qualify, so calls whose callee is a call or
        // subscript are dropped.
        if (function == null || (function.type != "identifier" && function.type != "attribute")) {
            return null
        }
        val name = reader.text(function) ?: return null
        // Positional arguments are ignored; only keyword arguments are kept.
        val keywordArgs = call.child("arguments")?.children?.filter { it.type == "keyword_argument" } ?: emptyList()

        // Linked maps keep source order; a repeated keyword overwrites the value but keeps its
        // first position.
        val stringArgs = linkedMapOf<String, String>()
        val boolArgs = linkedMapOf<String, Boolean>()
        val listArgs = linkedMapOf<String, List<StarlarkString>>()

        for (arg in keywordArgs) {
            val argName = arg.child("name")?.let { reader.text(it) } ?: continue
            val valueNode = arg.child("value") ?: continue
            when (valueNode.type) {
                "true" -> boolArgs[argName] = true
                "false" -> boolArgs[argName] = false
                "list", "binary_operator" -> {
                    val values = collectValues(reader, valueNode)
                    // A list with no resolvable items is omitted rather than stored empty; a `+`
                    // of strings such as `"foo-" + VERSION` is read as one string.
                    if (values.isNotEmpty()) listArgs[argName] = values
                    else ValueResolver.resolve(reader, valueNode)?.let { stringArgs[argName] = it }
                }
                else -> ValueResolver.resolve(reader, valueNode)?.let { stringArgs[argName] = it }
            }
        }
        return StarlarkCall(name, call.startLine, stringArgs, boolArgs, listArgs)
    }

    /**
     * Unresolvable items are skipped; `["a"] + ["b"] + ["c"]` recurses through the left operand
     * and yields all three, each with its own line.
     */
    private fun collectValues(reader: SourceReader, node: SyntaxNode): List<StarlarkString> = when (node.type) {
        "list" -> node.children.mapNotNull { item ->
            ValueResolver.resolve(reader, item)?.let { StarlarkString(it, item.startLine) }
        }
        "binary_operator" -> {
            // `+` concatenation of lists: collect from both operands.
            listOfNotNull(node.child("left"), node.child("right")).flatMap { collectValues(reader, it) }
        }
        else -> emptyList()
    }
}
