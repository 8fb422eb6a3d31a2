/*
 * Runs SourceParser over small files in several languages and checks what walk() fills in. For
 * symbols that means kind, qualified name, parameters and step relations. For calls it means the
 * enclosing symbol, receiver and type hints. A further test checks the chunks SourceChunker cuts
 * from those symbols. Every test builds the parser through walk(), which parses with ParserBridge
 * under the language's id and runs walk() before symbols or calls are read.
 */
package app.parser

import com.c0x12c.sourceparser.Language
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SourceParserTest {
    private val cart = """
        package shop

        class Cart(private val repo: Repo) {
            fun add(item: Item, count: Int): Boolean {
                val total = repo.price(item) * count
                if (total > 100) return false
                log("added")
                return true
            }
        }

        fun log(message: String) = println(message)
    """.trimIndent()

    /**
     * apply returns the parser itself, already walked, so callers can read symbols and calls
     * straight away.
     */
    private fun walk(path: String, language: Language, text: String) =
        SourceParser(path, language, ParserBridge.parse(language.id, text)).apply { walk() }

    /**
     * Each symbol becomes "kind qualified(names)", with parameter types dropped, so one string can
     * be compared per symbol.
     */
    private fun symbols(path: String, language: Language, text: String) =
        walk(path, language, text).symbols.map { "${it.kind} ${it.qualified}(${it.parameters.joinToString { p -> p.name }})" }

    @Test
    fun symbols() {
        val symbols = walk("src/shop/cart.kt", Language.KOTLIN, cart).symbols.associateBy { it.name }
        // Symbols come in file order, and associateBy keeps that order in its keys.
        assertEquals(listOf("Cart", "add", "log"), symbols.keys.toList())
        assertEquals("class", symbols.getValue("Cart").kind)
        assertFalse(symbols.getValue("Cart").callable)
        val add = symbols.getValue("add")
        // A function inside a class is a method qualified by the class.
        assertEquals("method" to "Cart.add", add.kind to add.qualified)
        assertEquals(listOf("item: Item", "count: Int"), add.parameters.map { "${it.name}: ${it.type}" })
        // Relations follow add's body at 1-based lines: entry at the signature, assign, branch
        // with its condition and taken statement, call, then return. The price call inside the
        // assignment gets no relation of its own.
        assertEquals(
            listOf("4 entry Enter add", "5 assign Set total", "6 branch Check (total > 100) return false", "7 call Call log()", "8 return Return true"),
            add.relations.map { "${it.line} ${it.kind} ${it.detail}" },
        )
        // A top-level function is qualified by the file stem "cart", not by the package "shop".
        assertEquals("function" to "cart.log", symbols.getValue("log").let { it.kind to it.qualified })
        // Each of while, do-while and for gives a "loop" relation.
        val loops = walk("q.kt", Language.KOTLIN, "fun drain(items: List<Int>) {\n    while (i < 10) i++\n    do { i-- } while (i > 0)\n    for (x in items) use(x)\n}\n")
        // While-style loops show their condition, and a for loop shows what it iterates.
        assertEquals(
            listOf("Loop while i < 10", "Loop while i > 0", "Loop over items"),
            loops.symbols.single().relations.filter { it.kind == "loop" }.map { it.detail },
        )
    }

    @Test
    fun calls() {
        val parser = walk("src/shop/cart.kt", Language.KOTLIN, cart)
        val ids = parser.symbols.associate { it.id to it.name }
        // Each call is tied to its enclosing symbol through symbolId, in source order. println in
        // the expression-bodied log counts too.
        assertEquals(listOf("add price", "add log", "log println"), parser.calls.map { "${ids[it.symbolId]} ${it.name}" })
        val price = parser.calls.first()
        // For repo.price(item): the qualifier is the receiver text, receiverHint is the type Repo
        // taken from the constructor property, and arguments is the argument text.
        assertEquals(listOf("repo", "Repo", "item"), listOf(price.qualifier, price.receiverHint, price.arguments))
        assertTrue(price.qualified)
        val python = walk("svc.py", Language.PYTHON, "class Service:\n    def __init__(self, client):\n        self.client = client\n\n    def fetch(self, key):\n        self.client.get(key)\n")
        // In Python, a call through self.client also counts as qualified.
        assertTrue(python.calls.single().qualified)
    }

    @Test
    fun chunks() {
        val symbols = walk("src/shop/cart.kt", Language.KOTLIN, cart).symbols
        val chunks = SourceChunker.chunkSource("src/shop/cart.kt", cart.lines(), symbols)
        assertEquals(
            listOf("function 4-9 Cart.add", "function 12-12 cart.log", "class 3-3 Cart", "header 1-2 null"),
            chunks.map { "${it.kind} ${it.startLine}-${it.endLine} ${it.symbolName}" },
        )
        val long = "fun long() {\n" + (2..149).joinToString("") { "    step($it)\n" } + "}"
        val windows = SourceChunker.chunkSource("long.kt", long.lines(), walk("long.kt", Language.KOTLIN, long).symbols)
        assertEquals(listOf(1 to 60, 51 to 110, 101 to 150), windows.map { it.startLine to it.endLine })
    }

    @Test
    fun pythonTypeScriptAndGo() {
        val python = walk("app/service.py", Language.PYTHON, """
            class Service:
                def __init__(self, client):
                    self.client = client

                def fetch(self, key, retries=3):
                    for attempt in range(retries):
                        self.client.get(key)
                    raise TimeoutError(key)
        """.trimIndent())
        val fetch = python.symbols.single { it.name == "fetch" }
        // __init__ is expected to have kind "constructor".
        assertEquals(listOf("class", "constructor", "method"), python.symbols.map { it.kind })
        // self is not listed, and retries keeps only its name despite the default.
        assertEquals(listOf("key", "retries"), fetch.parameters.map { it.name })
        // The last relation is the raise, shown as "Throw" with the exception's class name.
        assertEquals("Throw TimeoutError", fetch.relations.last().detail)
        // Calling the class TimeoutError counts as a constructor call.
        assertTrue(python.calls.single { it.name == "TimeoutError" }.constructor)

        val typescript = walk("web/api.ts", Language.TYPESCRIPT, """
            class Api {
                constructor(private client: Client) {}
                async load(id: string) {
                    const user = await this.client.get(id);
                    return new User(user);
                }
            }
            export const helper = (x: number) => x * 2;
        """.trimIndent())
        // An arrow function bound to an exported const is a function named after the const.
        // "constructor" is its own kind and name.
        assertEquals(listOf("class Api", "constructor constructor", "method load", "function helper"), typescript.symbols.map { "${it.kind} ${it.name}" })
        // "new User" counts as a constructor call.
        assertTrue(typescript.calls.single { it.name == "User" }.constructor)

        val go = walk("srv/server.go", Language.GO, """
            package srv
            type Server struct { port int }
            func (s *Server) Run() error { return s.listen(s.port) }
            func New(port int) *Server { return &Server{port: port} }
        """.trimIndent())
        // The Go method is qualified by its receiver type without the pointer star. New is
        // qualified by the file stem "server".
        assertEquals(listOf("struct Server", "method Server.Run", "function server.New"), go.symbols.map { "${it.kind} ${it.qualified}" })
        // The composite literal &Server{...} counts as a constructor call.
        assertTrue(go.calls.single { it.name == "Server" }.constructor)
    }

    @Test
    fun functionsOfTheGrammarsBuiltFromNpm() {
        // Julia's one-line form "double(x) = 2x" is a function just like the block form.
        assertEquals(
            listOf("function lib.area(r)", "function lib.double(x)"),
            symbols("lib.jl", Language.JULIA, "function area(r)\n    pi * r^2\nend\ndouble(x) = 2x\n"),
        )
        // Lua "M:save" is a method qualified by M, and the local function is qualified by the file
        // stem.
        assertEquals(
            listOf("function lib.load(path)", "method M.save(value)"),
            symbols("lib.lua", Language.LUA, "local function load(path) return read(path) end\nfunction M:save(value) end\n"),
        )
        // The R function is named after the variable it is assigned to. The defaulted "by" keeps
        // only its name.
        assertEquals(listOf("function lib.scale(x, by)"), symbols("lib.R", Language.R, "scale <- function(x, by = 2) { x * by }\n"))
    }

    @Test
    fun objectiveCMessagesAreCalls() {
        val counter = """
            #import "Counter.h"
            @implementation Counter
            - (void)increment {
                self.value = self.value + 1;
                [self notify:@"inc"];
            }
            @end
        """.trimIndent()
        assertEquals(listOf("notify 5"), walk("Counter.m", Language.OBJC, counter).calls.map { "${it.name} ${it.line}" })
    }

    @Test
    fun cAndCppFunctionsKeepTheirParametersWhateverTheyReturn() {
        // Pointer return types such as "struct node *" and const pointer parameters still yield
        // the name and the parameter names.
        assertEquals(
            listOf("function list.push(head, v)", "function list.list_length(head)"),
            symbols("list.c", Language.C, "struct node *push(struct node *head, int v) { return head; }\nint list_length(const struct node *head) { return 0; }\n"),
        )
        // A parenthesised declarator name is read as the function's name too.
        assertEquals(listOf("function twice.twice(x)"), symbols("twice.c", Language.C, "int (twice)(int x) { return 2 * x; }\n"))
        // The C++ class has an empty parameter list, and the inline method is qualified by the
        // class.
        assertEquals(listOf("class Calc()", "method Calc.add(x, y)"), symbols("calc.cpp", Language.CPP, "class Calc {\npublic:\n    void add(int x, int y) { total += x + y; }\n};\n"))
    }

    @Test
    fun typeKindsComeFromTheirDeclarationKeywords() {
        // Callable symbols are filtered out, leaving only types.
        fun kinds(path: String, language: Language, text: String) =
            walk(path, language, text).symbols.filter { !it.callable }.map { "${it.kind} ${it.name}" }
        // "sealed interface" is still an interface, and "enum class" gives enum.
        assertEquals(
            listOf("interface Repo", "interface S", "enum Color", "class Box"),
            kinds("k.kt", Language.KOTLIN, "interface Repo\nsealed interface S\nenum class Color { RED }\nclass Box\n"),
        )
        // A Swift extension is its own kind, named after the type it extends.
        assertEquals(
            listOf("struct Circle", "enum Dir", "extension Circle"),
            kinds("s.swift", Language.SWIFT, "struct Circle { var r: Double }\nenum Dir { case up }\nextension Circle {}\n"),
        )
        assertEquals(listOf("interface I", "enum E", "class C"), kinds("J.java", Language.JAVA, "interface I {}\nenum E { A }\nclass C {}\n"))
    }

    @Test
    fun callTypesComeFromTheFilesDeclarations() {
        // The filter drops the Widget() constructor call, leaving the make() and unknown() calls
        // in use().
        val calls = walk("w.kt", Language.KOTLIN, """
            fun make(): Widget = Widget()
            fun use() {
                make()
                unknown()
            }
        """.trimIndent()).calls.filter { it.name != "Widget" }
        // make() is declared in the file with return type Widget, so both types come from that
        // declaration. unknown() has no declaration, so both are null.
        assertEquals(listOf("Widget", null), calls.map { it.declaredType })
        assertEquals(listOf("Widget", null), calls.map { it.inferredType })
    }
}
