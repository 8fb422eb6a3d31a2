/*
 * Checks three things. The first is the HTML path, where script blocks are handed to a callback as
 * JavaScript and their symbols, calls and imports are reported under the html file. The second is
 * ImportCollector's import list for each language. The third is how LanguageSelector and
 * Language.detect choose between the C, C++ and Objective-C grammars for a ".h" header.
 */
package app.parser

import com.c0x12c.sourceparser.Language
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MarkupAndImportsTest {
    @Test
    fun markup() {
        // The page has an upper-case "ID" attribute, multi-byte text before the scripts, a module
        // script, a classic script and a script of type text/template.
        val html = """
            <!doctype html>
            <html><body>
              <div id="app"><span ID="title">Hé ✓</span></div>
              <script type="module">
                import { mount } from "./mount.js";
                class Widget { render() { return mount("#app"); } }
              </script>
              <script>const w = new Widget();</script>
              <script type="text/template">not code</script>
            </body></html>
        """.trimIndent()
        // Records each injected blob's dialect and whether its text holds the template's "not
        // code".
        val injected = mutableListOf<String>()
        val parsed = MarkupSourceParser.parseMarkup("web/index.html", Language.HTML, html, html.lines()) { dialect, blob ->
            injected += "${dialect.id} ${blob.text(blob.root).contains("not code")}"
        }
        // Exactly one injection is expected, in javascript, and it does not contain the template
        // script's text.
        assertEquals(listOf("javascript false"), injected)
        // Element ids come first as "#app" and "#title", with the "ID" spelling counted too. The
        // script's class and method follow.
        assertEquals(listOf("element #app", "element #title", "class Widget", "method render"), parsed.symbols.map { "${it.kind} ${it.name}" })
        assertTrue(parsed.symbols.all { it.language == "html" })
        // 6 is a line of the page, not of the script, even though "Hé ✓" before it has multi-byte
        // characters.
        assertEquals(listOf("mount 6"), parsed.calls.map { "${it.name} ${it.line}" })
        assertEquals(listOf("import ./mount.js"), parsed.typeReferences.map { "${it.kind} ${it.name}" })
        assertEquals(listOf("Widget 8"), parsed.moduleReferences.map { "${it.name} ${it.line}" })
        // Element chunks are named after the file stem "index", and script chunks after their
        // class.
        assertTrue(parsed.chunks.map { it.symbolName }.containsAll(listOf("index.#app", "index.#title", "Widget.render")))
        assertFalse(parsed.partialParse)
    }

    @Test
    fun imports() {
        fun imports(language: Language, text: String) = ImportCollector.listImports(language, text)
        // A wildcard import keeps only its package, "a.b".
        assertEquals(listOf("a.b.C", "a.b"), imports(Language.KOTLIN, "import a.b.C\nimport a.b.*\n"))
        // All three forms are read: import from, require and dynamic import(). The template
        // literal with an interpolation is not listed.
        assertEquals(listOf("./x", "lib/y", "z"), imports(Language.JAVASCRIPT, "import x from \"./x\"\nrequire(\"lib/y\")\nimport(\"z\")\nrequire(`a\${b}`)\n"))
        assertEquals(listOf("os", "a.b"), imports(Language.PYTHON, "import os\nfrom a.b import c\n"))
        // For the aliased Go import, only the path is listed.
        assertEquals(listOf("fmt", "math"), imports(Language.GO, "package m\nimport (\n\t\"fmt\"\n\tm \"math\"\n)\n"))
        // Rust gives only the first path segment.
        assertEquals(listOf("std"), imports(Language.RUST, "use std::io::Read;\n"))
        // The static import is expected as a.B, without the member m. substringBeforeLast(".D")
        // lets the second entry read either "a.c.D" or "a.c".
        assertEquals(listOf("a.B", "a.c"), imports(Language.GROOVY, "import static a.B.m;\nimport a.c.D;\n").map { it.substringBeforeLast(".D") })
        // A Scala brace import lists the path before the braces.
        assertEquals(listOf("a.b.C", "x.y"), imports(Language.SCALA, "import a.b.C\nimport x.y.{P, Q}\n"))
        assertEquals(listOf("./x.js"), imports(Language.HTML, "<script type=\"module\">import x from \"./x.js\"</script>"))
    }

    @Test
    fun grammarChoice() {
        val headers = listOf(Language.C, Language.CPP, Language.OBJC)
        for ((text, language) in listOf(
            "@interface Foo : NSObject\n@end\n" to Language.OBJC,
            "class A { public: int x; };\n" to Language.CPP,
            "int main(void) { return 0; }\n" to Language.C,
        )) {
            // Both calls must pick the same grammar by content alone, so one ".h" header resolves
            // to Objective-C, C++ or C.
            assertEquals(language, LanguageSelector.selectBest(text, headers))
            assertEquals(language, Language.detect("include/foo.h") { text })
        }
        // A valid declaration gives zero. "= =" is expected to give at least one error.
        assertEquals(0, LanguageSelector.countErrors(ParserBridge.parse("c", "int x = 1;")))
        assertTrue(LanguageSelector.countErrors(ParserBridge.parse("c", "int x = = ;")) > 0)
        // detect also accepts a bare language id and a Makefile name, with empty content.
        assertEquals(Language.KOTLIN, Language.detect("kotlin") { "" })
        assertEquals(Language.MAKE, Language.detect("src/Makefile") { "" })
    }
}
