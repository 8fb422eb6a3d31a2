/*
 * Turns source text into a SourceReader: it picks a tree-sitter grammar by language id, creates
 * each grammar at most once per id and caches it, feeds the text's UTF-8 bytes to a native parser
 * through a read callback, and copies the finished native tree into SyntaxNode objects before the
 * parser and tree are closed. Grammars that ship with the Java binding are constructed directly.
 * The rest come from a native library loaded by name, whose entry function returns a language
 * pointer.
 */
package app.parser

import org.treesitter.TSInputEncoding
import org.treesitter.TSLanguage
import org.treesitter.TSParser
import org.treesitter.TSTreeCursor
import org.treesitter.utils.NativeUtils
import java.util.concurrent.ConcurrentHashMap

/**
 * Parses a text with the tree-sitter grammar of a language id ([com.c0x12c.sourceparser.Language.id],
 * or "just") into a [SourceReader] whose tree is built once.
 */
object ParserBridge {
    /**
     * Factories, not grammars, so a grammar and any native library behind it is only created when
     * its id is first parsed.
     */
    private val grammars: Map<String, () -> TSLanguage> = mapOf(
        "kotlin" to { org.treesitter.TreeSitterKotlin() },
        "java" to { org.treesitter.TreeSitterJava() },
        // Groovy is read with the Java grammar.
        "groovy" to { org.treesitter.TreeSitterJava() },
        "javascript" to { org.treesitter.TreeSitterJavascript() },
        "typescript" to { org.treesitter.TreeSitterTypescript() },
        "tsx" to { org.treesitter.TreeSitterTsx() },
        "python" to { org.treesitter.TreeSitterPython() },
        "go" to { org.treesitter.TreeSitterGo() },
        "rust" to { org.treesitter.TreeSitterRust() },
        "scala" to { org.treesitter.TreeSitterScala() },
        "ruby" to { org.treesitter.TreeSitterRuby() },
        "swift" to { org.treesitter.TreeSitterSwift() },
        "php" to { org.treesitter.TreeSitterPhp() },
        "c" to { org.treesitter.TreeSitterC() },
        "cpp" to { org.treesitter.TreeSitterCpp() },
        "dart" to { org.treesitter.TreeSitterDart() },
        "csharp" to { org.treesitter.TreeSitterCSharp() },
        "elixir" to { org.treesitter.TreeSitterElixir() },
        "bash" to { org.treesitter.TreeSitterBash() },
        "html" to { org.treesitter.TreeSitterHtml() },
        "make" to { npmGrammar("make", ::make) },
        "julia" to { npmGrammar("julia", ::julia) },
        "zig" to { npmGrammar("zig", ::zig) },
        "lua" to { npmGrammar("lua", ::lua) },
        "r" to { npmGrammar("r", ::r) },
        "objc" to { npmGrammar("objc", ::objc) },
    )
    /**
     * Shared between threads; getOrPut on a concurrent map may run a factory twice in a race but
     * keeps one grammar per id.
     */
    private val loaded = ConcurrentHashMap<String, TSLanguage>()

    fun parse(languageId: String, text: String): SourceReader {
        // Checked before the lookup because "just" has no entry in grammars and would otherwise
        // throw.
        if (languageId == "just") return JustParser.parse(text)
        val language = loaded.getOrPut(languageId) {
            grammars[languageId]?.invoke() ?: throw IllegalArgumentException("No grammar for $languageId")
        }
        val bytes = text.toByteArray(Charsets.UTF_8)
        TSParser().use { parser ->
            parser.setLanguage(language)
            // Read callback: copies up to buffer.size bytes starting at offset and returns how
            // many it copied. Past the end the count is coerced to 0, so 100 bytes read at offset
            // 100 gives 0, which ends the input.
            val input = { buffer: ByteArray, offset: Int, _: org.treesitter.TSPoint ->
                val count = (bytes.size - offset).coerceIn(0, buffer.size)
                System.arraycopy(bytes, offset, buffer, 0, count)
                count
            }
            // The tree is copied while it is still open, so no SyntaxNode points into native
            // memory once use closes it.
            parser.parse(ByteArray(64 * 1024), null, input, TSInputEncoding.TSInputEncodingUTF8).use { tree ->
                return SourceReader(bytes, TSTreeCursor(tree.rootNode).use(::build))
            }
        }
    }

    fun parseForScore(languageId: String, text: String) = parse(languageId, text)

    /** Copies the tree under [cursor] into [SyntaxNode]s, walking it with the cursor, not the call stack. */
    private fun build(cursor: TSTreeCursor): SyntaxNode {
        fun node(parent: SyntaxNode?): SyntaxNode {
            val ts = cursor.currentNode()
            return SyntaxNode(
                ts.type, ts.isNamed, ts.isExtra, ts.hasError(), cursor.currentFieldName(),
                ts.startByte, ts.endByte, ts.startPoint.row + 1, ts.endPoint.row + 1, parent,
            ).also { parent?.all?.add(it) }
        }
        val root = node(null)
        var current = root
        // current always mirrors the cursor's position; for a root with children A(B) and C it
        // moves root, A, B, back to A, then C.
        while (true) {
            if (cursor.gotoFirstChild()) {
                current = node(current)
                continue
            }
            // With no child, climb until some ancestor has a next sibling; gotoParent fails only
            // at the root the cursor started on, which ends the walk.
            while (!cursor.gotoNextSibling()) {
                if (!cursor.gotoParent()) return root
                current = current.parent ?: return root
            }
            current = node(current.parent)
        }
    }
}

/** A grammar built from its npm sources by src/main/c/build-grammars.sh. */
private class NpmLanguage(pointer: Long) : TSLanguage(pointer) {
    override fun copy(): TSLanguage = NpmLanguage(copyPtr())
}

private fun npmGrammar(name: String, entry: () -> Long): TSLanguage {
    // The library must be loaded before entry() runs, because the external function binds to it.
    NativeUtils.loadLib("lib/tree-sitter-$name")
    return NpmLanguage(entry())
}

private external fun make(): Long
private external fun julia(): Long
private external fun zig(): Long
private external fun lua(): Long
private external fun r(): Long
private external fun objc(): Long
