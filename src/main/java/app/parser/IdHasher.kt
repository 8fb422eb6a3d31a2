package app.parser

import com.c0x12c.sourceparser.parse.ParsedSymbol
import java.security.MessageDigest

/** Stable ids and names for symbols and chunks: equal input gives an equal id. */
object IdHasher {
    /** The module a file stands for: its file name without the extension. */
    fun moduleName(path: String) = path.substringAfterLast('/').substringAfterLast('\\').substringBefore('.')

    fun hash(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).take(12).joinToString("") { "%02x".format(it) }

    fun symbolNames(symbols: List<ParsedSymbol>) = symbols.map { it.name }.toSet()
}

/** Symbol ids for one file: a repeated path, qualifier, name and kind gets a numbered id of its own. */
class SymbolIdFactory {
    private val seen = HashMap<String, Int>()

    fun create(path: String, qualifier: String, name: String, kind: String): String {
        val key = "$path|$qualifier|$name|$kind"
        val repeat = seen.merge(key, 1, Int::plus)!! - 1
        return IdHasher.hash(if (repeat == 0) key else "$key|$repeat")
    }
}
