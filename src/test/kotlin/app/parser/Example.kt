package app.parser

import com.c0x12c.sourceparser.Language
import java.io.File

/** The README's example: prints the symbols, calls and imports of the file given as the argument. */
fun main(args: Array<String>) {
    val path = args.singleOrNull() ?: error("usage: Example <file>")
    val text = File(path).readText()
    val language = Language.detect(path) { text } ?: error("no grammar for $path")
    val parser = SourceParser(path, language, ParserBridge.parse(language.id, text)).apply { walk() }
    parser.symbols.forEach { println("symbol ${it.kind} ${it.qualified} lines ${it.startLine}-${it.endLine}") }
    parser.calls.forEach { println("call ${it.name} line ${it.line}" + (it.qualifier?.let { q -> " on $q" } ?: "")) }
    ImportCollector.listImports(language, text).forEach { println("import $it") }
}
