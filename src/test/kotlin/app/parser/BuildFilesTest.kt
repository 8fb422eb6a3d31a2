/*
 * Checks the build-file readers by giving each one a small text and comparing its records with
 * expected lists. The readers covered are Make assignments and targets, nox sessions, just recipes
 * and Starlark calls. Make assignments are read from the raw text by MakeParser.parseText. Make
 * targets and just recipes are read from a tree that ParserBridge builds for the "make" and "just"
 * ids. Nox files and Starlark both go through the python helper. The tests share no state.
 */
package app.parser

import com.c0x12c.sourceparser.bazel.StarlarkString
import com.c0x12c.sourceparser.make.MakeAssignment
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BuildFilesTest {
    /**
     * Nox files and Starlark BUILD-style text are both parsed with the Python grammar, so both
     * readers walk the same kind of tree.
     */
    private fun python(text: String) = ParserBridge.parse("python", text)

    @Test
    fun makeAssignments() {
        val text = "CC := gcc\nCFLAGS ?= -O2 -Wall\nSRCS = main.c \\\n       util.c\nif DEBUG\nEXTRA += -g\nendif\n"
        assertEquals(
            listOf(
                MakeAssignment("CC", ":=", listOf("gcc"), 1),
                MakeAssignment("CFLAGS", "?=", listOf("-O2", "-Wall"), 2),
                MakeAssignment("SRCS", "=", listOf("main.c", "util.c"), 3),
                MakeAssignment("EXTRA", "+=", listOf("-g"), 6),
            ),
            MakeParser.parseText(text),
        )
        // Unlike the "if DEBUG" block above, both EXT assignments inside ifeq/else/endif are
        // expected to be dropped. LD after endif is kept, and its trailing "# the linker" comment
        // is cut from the value.
        val afterMakeConditional = "ifeq (\$(OS),Windows_NT)\nEXT := .exe\nelse\nEXT :=\nendif\nLD ?= ld # the linker\n"
        assertEquals(listOf(MakeAssignment("LD", "?=", listOf("ld"), 6)), MakeParser.parseText(afterMakeConditional))
    }

    @Test
    fun makeAssignmentWithoutValueKeepsItsOperator() {
        // An operator with nothing after it still yields an assignment, with an empty value list.
        // "!=" is kept as its own operator.
        assertEquals(
            listOf(MakeAssignment("EMPTY", ":=", emptyList(), 1), MakeAssignment("NOW", "!=", listOf("date"), 2)),
            MakeParser.parseText("EMPTY :=\nNOW != date\n"),
        )
    }

    @Test
    fun makeTargets() {
        // Mixes a .PHONY line, a comment right above "all", a blank line, tab-indented recipes and
        // a "%.o" pattern rule. Only all, app and clean are expected, in file order.
        val text = ".PHONY: all clean\n# Build everything\nall: app docs\n\n" +
            "app: main.o util.o\n\t\$(CC) -o app main.o util.o\nclean:\n\trm -f *.o app\n%.o: %.c\n\t\$(CC) -c \$<\n"
        val targets = MakeTargetParser.parseMakeTargets(ParserBridge.parse("make", text))
        assertEquals(listOf("all", "app", "clean"), targets.map { it.name })
        // The comment line directly above a target becomes its description without the "# ". "app"
        // has a blank line above it, so it gets none.
        assertEquals("Build everything", targets[0].description)
        assertEquals(listOf("app", "docs"), targets[0].prerequisites)
        assertEquals(null, targets[1].description)
        // Recipe lines come back without their leading tab, and "$(CC)" is left unexpanded.
        assertEquals(listOf("\$(CC) -o app main.o util.o"), targets[1].recipe)
        assertEquals(listOf("rm -f *.o app"), targets[2].recipe)
    }

    @Test
    fun noxSessions() {
        // Four decorated functions: a bare @nox.session, one with name= and python= arguments, one
        // with default=False, and one under @other.session that must not count.
        val text = """
            |import nox
            |
            |@nox.session
            |def tests(session):
            |    ""${'"'}Run the test suite.
            |
            |    With pytest.
            |    ""${'"'}
            |    session.run("pytest")
            |
            |@nox.session(name="lint-all", python=["3.11"])
            |def lint(session):
            |    session.run("ruff")
            |
            |@nox.session(default=False)
            |def docs(session):
            |    pass
            |
            |@other.session
            |def ignored(session):
            |    pass
            |""".trimMargin()
        val sessions = NoxSessionParser.findNoxSessions(python(text))
        // The name= argument overrides the function name, so "lint-all" is expected rather than
        // "lint". The @other.session function is left out.
        assertEquals(listOf("tests", "lint-all", "docs"), sessions.map { it.name })
        // Only the first line of the multi-line docstring is kept as the description.
        assertEquals("Run the test suite.", sessions[0].description)
        // Only default=False turns enabledByDefault off. A session with other arguments but no
        // default stays enabled.
        assertEquals(listOf(true, true, false), sessions.map { it.enabledByDefault })
    }

    @Test
    fun justRecipes() {
        // Covers a recipe with a comment and a defaulted parameter, one with a doc attribute and a
        // "+" parameter, a [private] recipe, one whose name starts with "_", and one with a "$"
        // parameter.
        val text = """
            |# Build everything
            |build target="debug":
            |    cargo build --profile {{target}}
            |
            |[doc('Run the tests')]
            |test +files:
            |    cargo test {{files}}
            |
            |[private]
            |helper:
            |    echo hi
            |
            |_hidden:
            |    echo no
            |
            |deploy ${'$'}env:
            |    ./deploy.sh ${'$'}env
            |""".trimMargin()
        val recipes = RecipeParser.parseRecipes(ParserBridge.parse("just", text))
        // Both the [private] recipe and the underscore-named recipe are expected to be hidden.
        assertEquals(listOf("build", "test", "deploy"), recipes.map { it.name })
        assertEquals(listOf(2, 6, 16), recipes.map { it.line })
        // A doc attribute's string serves as the comment, just as a "#" line above the header
        // does. deploy has neither, so it gets null.
        assertEquals(listOf("Build everything", "Run the tests", null), recipes.map { it.comment })
        // Markers "+" and "$" are stripped from parameter names. build's only parameter has a
        // default and is not listed.
        assertEquals(listOf(emptyList(), listOf("files"), listOf("env")), recipes.map { it.parameters })
        // Commands are the body lines without their indentation, with {{files}} left as written.
        assertEquals(listOf("cargo test {{files}}"), recipes[1].commands)
    }

    @Test
    fun starlarkCalls() {
        // VERSION is a top-level binding that later string arguments use. inner_call sits inside a
        // def.
        val text = """
            |VERSION = "1.2"
            |maven.install(
            |    artifacts = ["com.google.guava:guava:" + VERSION] + ["junit:junit:4.13"],
            |    fetch_sources = True,
            |    name = "maven",
            |)
            |tools = go_repository(name = "org_golang_x_tools", version = VERSION, strip_prefix = "tools-" + VERSION)
            |def macro():
            |    inner_call(name = "x")
            |""".trimMargin()
        val calls = CallExtractor.extractCalls(python(text))
        // Calls are named by their dotted callee and their 1-based line. The call inside macro()
        // is not reported.
        assertEquals(listOf("maven.install" to 2, "go_repository" to 7), calls.map { it.name to it.line })
        val install = calls[0]
        // "+" is resolved in both directions. A string plus VERSION gives
        // "com.google.guava:guava:1.2", and two lists joined by "+" give one list. Each element
        // keeps the line it sits on.
        assertEquals(
            listOf(StarlarkString("com.google.guava:guava:1.2", 3), StarlarkString("junit:junit:4.13", 3)),
            install.listArgs["artifacts"],
        )
        // Arguments are split into maps by value type. True appears only in boolArgs, and "maven"
        // only in stringArgs.
        assertEquals(mapOf("fetch_sources" to true), install.boolArgs)
        assertEquals(mapOf("name" to "maven"), install.stringArgs)
        // VERSION is substituted whether it stands alone or sits on the right of a concatenation,
        // as in "tools-" + VERSION giving "tools-1.2".
        assertEquals(mapOf("name" to "org_golang_x_tools", "version" to "1.2", "strip_prefix" to "tools-1.2"), calls[1].stringArgs)
    }

    @Test
    fun starlarkValuesThatCannotBeResolvedAreSkipped() {
        // A name bound to itself through another, an f-string and an unknown name give no value.
        val text = "A = B\nB = A\nf(a = A, b = f\"{B}\", c = C, d = 'ok', e = [A, 'x'])\n"
        val call = CallExtractor.extractCalls(python(text)).single()
        // Only d resolves. The keys a, b and c are absent from the map rather than mapped to null.
        assertEquals(mapOf("d" to "ok"), call.stringArgs)
        // The unresolved A is dropped from the list and the literal 'x' is kept, so one bad
        // element does not discard the whole list.
        assertEquals(listOf(StarlarkString("x", 3)), call.listArgs["e"])
    }
}
