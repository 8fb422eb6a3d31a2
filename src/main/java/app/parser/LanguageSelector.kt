package app.parser

import com.c0x12c.sourceparser.Language

/**
 * Picks, among several candidate grammars for the same source, the one
 * that parses it with the fewest errors.
 */
object LanguageSelector {

    fun selectBest(key: String, languages: List<Language>): Language? {
        // No parsing with zero or one candidate; an empty list gives null.
        if (languages.size <= 1) return languages.firstOrNull()
        var best: Language? = null
        var bestScore = Int.MAX_VALUE
        languages.forEach { language ->
            val score = runCatching { countErrors(ParserBridge.parseForScore(language.id, key)) }
                .getOrDefault(Int.MAX_VALUE)
            // A clean parse wins at once and later candidates are not tried; ties keep the earlier
            // candidate.
            if (score == 0) return language
            // `best == null` ensures some candidate is returned even when every parse throws.
            if (score < bestScore || best == null) {
                best = language
                bestScore = score
            }
        }
        return best
    }

    /** Number of ERROR nodes and nodes flagged with an error — cheap "how well did this grammar fit". */
    fun countErrors(tree: SourceReader): Int {
        if (!tree.hasErrors) return 0
        var count = 0
        val stack = ArrayDeque<SyntaxNode>().apply { add(tree.root) }
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            // A node both ERROR and flagged counts once.
            if (node.type == "ERROR" || node.hasError) count++
            stack.addAll(node.children)
        }
        return count
    }
}
