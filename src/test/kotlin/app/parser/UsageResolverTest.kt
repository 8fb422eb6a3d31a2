/*
 * Checks UsageResolver: the usage kind at each place, the member and receiver at a place, the
 * offsets to rename, a file's package and the import path under a caret. Most tests use the Kotlin
 * job sample. The at helper turns the first occurrence of a needle into a 0-based UsagePlace, so
 * tests point at text instead of counting columns.
 */
package app.parser

import com.c0x12c.sourceparser.usage.MemberPlace
import com.c0x12c.sourceparser.usage.UsageKind
import com.c0x12c.sourceparser.usage.UsagePlace
import com.c0x12c.sourceparser.usage.UsageSite
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class UsageResolverTest {
    private val job = """
        import a.b.Repo

        class Job(val repo: Repo) {
            fun run() {
                val x = Worker()
                repo.save(x)
                x.count = 1
                println("repo")
            }
        }
    """.trimIndent()

    /** The place of the first [needle] in [text]. */
    private fun at(text: String, needle: String): UsagePlace {
        val i = text.indexOf(needle)
        return UsagePlace(text.take(i).count { it == '\n' }, i - text.lastIndexOf('\n', i - 1) - 1)
    }

    @Test
    fun classifiesEachUsagePlace() {
        // "Repo" first hits the import and "Repo)" the constructor parameter type. "repo\")" lands
        // inside the string literal.
        val needles = listOf("Repo", "Repo)", "run", "Worker", "save", "count", "repo\")")
        val sites = UsageResolver.resolveUsages("kotlin", job, needles.map { at(job, it) })
        // One site per place, in the same order as the places.
        assertEquals(
            listOf(
                UsageKind.IMPORT, UsageKind.TYPE, UsageKind.DECLARATION, UsageKind.NEW,
                UsageKind.CALL, UsageKind.WRITE, UsageKind.REFERENCE,
            ),
            sites.map { it.kind },
        )
        // heading is the qualified enclosing function, line is the whole line with its
        // indentation, and argPos is the character offset of "Worker" in the text.
        val worker = UsageSite(UsageKind.NEW, "Job.run", "        val x = Worker()", "Worker", job.indexOf("Worker"))
        assertEquals(worker, sites[3])
        // An unknown language id still gives one site per place: a REFERENCE with no heading and
        // only the line text.
        assertEquals(
            listOf(UsageSite(UsageKind.REFERENCE, null, "import a.b.Repo")),
            UsageResolver.resolveUsages("nosuch", job, listOf(at(job, "Repo"))),
        )
    }

    @Test
    fun readsTheMemberAndReceiverAtAPlace() {
        // A call gives the member and its receiver's name. A declaration gives its enclosing class
        // as receiver and isDefinition true.
        assertEquals(MemberPlace("save", "repo", false), UsageResolver.findMemberAt("kotlin", job, at(job, "save")))
        assertEquals(MemberPlace("run", "Job", true), UsageResolver.findMemberAt("kotlin", job, at(job, "run")))
        assertEquals("save", UsageResolver.memberNameAt("kotlin", job, at(job, "save")))
        // A place inside a string literal gives null.
        assertNull(UsageResolver.findMemberAt("kotlin", job, at(job, "repo\")")))
    }

    @Test
    fun findsTheOffsetsOfANameToRename() {
        // The range covers "val repo", the constructor property's declaration.
        val declaration = job.indexOf("val repo").let { it..it + 8 }
        // Only the use in repo.save is expected. The declaration range is excluded, and the string
        // literal and the type Repo do not match.
        assertEquals(listOf(job.indexOf("repo.save")), UsageResolver.findMatchOffsets("kotlin", job, "repo", null, declaration))
        // save is called on repo, so asking for receiver "other" matches nothing.
        assertEquals(emptyList<Int>(), UsageResolver.findMatchOffsets("kotlin", job, "save", "other", null))
    }

    @Test
    fun readsThePackageOfAKotlinOrJavaFile() {
        assertEquals("a.b.c", UsageResolver.packageNameOf("java", "package a.b.c;\nclass X {}"))
        assertEquals("a.b.c", UsageResolver.packageNameOf("kotlin", "package a.b.c\nclass X"))
        // Only Java and Kotlin are read, so Python text that starts with "package" gives null.
        assertNull(UsageResolver.packageNameOf("python", "package = 1"))
    }

    @Test
    fun readsTheImportPathUnderACaret() {
        // Each case gives a language, a text, a needle that sets the caret at its first character,
        // and the expected path.
        val cases = listOf(
            listOf("java", "import a.b.Foo;", "b.Foo", "a/b"),
            listOf("java", "import a.b.Foo;", "Foo", null),
            listOf("kotlin", "package a.b", "b", "a/b"),
            listOf("python", "from .m import X", "m import", "./m"),
            listOf("python", "from ..pkg.mod import X", "mod", "../pkg/mod"),
            listOf("javascript", "import x from \"./lib/util\"", "lib", "./lib"),
            listOf("go", "package p\nimport \"github.com/x/y\"", "x/y", "github.com/x"),
            listOf("rust", "use crate::a::b;", "a::", "crate:a"),
            listOf("c", "#include \"a/b.h\"", "a/", "./a"),
            listOf("c", "#include \"a/b.h\"", "b.h", null),
            listOf("objc", "@import Foundation.Networking.Sub;", "Networking", "Foundation/Networking"),
            listOf("csharp", "using System.Text;", "Text", "System/Text"),
            listOf("php", "<?php\nuse App\\Models\\User;", "Models", "App/Models"),
            listOf("swift", "import Foundation", "Foundation", "Foundation"),
            listOf("ruby", "require_relative 'lib/x'", "lib", "./lib"),
            listOf("dart", "import 'package:foo/bar.dart';", "foo", "foo"),
            listOf("elixir", "alias MyApp.Accounts.User", "Accounts", "my_app/accounts"),
            listOf("zig", "const std = @import(\"std\");", "std\"", "std"),
            listOf("scala", "import a.B.{x}", "B", "a/B"),
            listOf("java", "// import a.b.Foo;\nclass X {}", "b.Foo", null),
        )
        for ((language, text, needle, expected) in cases) {
            // The message names the language and text, so a failure shows which case broke.
            assertEquals(expected, UsageResolver.importPathAt(language!!, text!!, at(text, needle!!)), "$language $text")
        }
    }

    @Test
    fun anObjectiveCMessageIsACall() {
        val m = "@implementation A\n- (void)go {\n    [obj start:1 with:2];\n}\n@end\n"
        // A caret on a selector inside an Objective-C message send is classified as CALL.
        assertEquals(listOf(UsageKind.CALL), UsageResolver.resolveUsages("objc", m, listOf(at(m, "start"))).map { it.kind })
    }

    @Test
    fun aCFunctionIsHeadedByItsNameNotItsLastParameter() {
        val c = "int main(int argc) {\n    return foo(argc);\n}"
        val cpp = "void A::run(int n) {\n    foo(n);\n}"
        // The C heading is main, not the parameter argc. For the qualified C++ definition
        // "A::run", the heading is just "run".
        assertEquals("main", UsageResolver.resolveUsages("c", c, listOf(at(c, "foo"))).single().heading)
        assertEquals("run", UsageResolver.resolveUsages("cpp", cpp, listOf(at(cpp, "foo"))).single().heading)
    }
}
