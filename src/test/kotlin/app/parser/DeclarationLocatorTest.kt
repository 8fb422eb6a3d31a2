/*
 * Checks DeclarationLocator on a small Java class. It covers which declaration encloses a 0-based
 * UsagePlace, which named member of the enclosing type a name finds, and where a declaration's
 * start line lands when a comment sits above it.
 */
package app.parser

import com.c0x12c.sourceparser.declaration.Declaration
import com.c0x12c.sourceparser.declaration.DeclaredMember
import com.c0x12c.sourceparser.usage.UsagePlace
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class DeclarationLocatorTest {
    private val cart = """
        package shop;

        /** A cart. */
        public class Cart {
            private int count;

            /** Adds one. */
            public void add(Item item) {
                count++;
            }
        }
    """.trimIndent()

    @Test
    fun findsTheEnclosingDeclarationWithMembersForAType() {
        assertEquals(
            Declaration("add", "method_declaration", 7, 8, 10, false, emptyList()),
            DeclarationLocator.findDeclaration("src/Cart.java", cart, UsagePlace(8, 8), null),
        )
        // (3, 14) lands on the name in the class line, so the class itself comes back, with isType
        // true. Each member carries its 1-based line and its first line of text.
        val type = DeclarationLocator.findDeclaration("src/Cart.java", cart, UsagePlace(3, 14), null)!!
        assertEquals("Cart" to true, type.name to type.isType)
        assertEquals(
            listOf(
                DeclaredMember("count", "field_declaration", 5, "private int count;"),
                DeclaredMember("add", "method_declaration", 8, "public void add(Item item) {"),
            ),
            type.members,
        )
        // An extension with no known grammar gives null.
        assertNull(DeclarationLocator.findDeclaration("src/Cart.unknown", cart, UsagePlace(3, 14), null))
    }

    @Test
    fun findsANamedMemberOfTheEnclosingType() {
        // From inside add, "count" finds the field of the enclosing class. "total" matches no
        // member and gives null.
        val count = DeclarationLocator.findNamedDeclaration("src/Cart.java", cart, UsagePlace(8, 8), "count", null)
        assertEquals(Declaration("count", "field_declaration", 5, 5, 5, false, emptyList()), count)
        assertNull(DeclarationLocator.findNamedDeclaration("src/Cart.java", cart, UsagePlace(8, 8), "total", null))
    }

    @Test
    fun startMovesUpOverAnAdjacentCommentButNotOverTheDeclarationBeforeIt() {
        val text = "class A {\n    int a;\n    // b\n    int b;\n}"
        // The expected 3 is the 1-based "// b" line: the adjacent comment is taken in, but "int
        // a;" above it is not.
        assertEquals(3, DeclarationLocator.findDeclaration("A.java", text, UsagePlace(3, 8), null)?.startLine)
    }
}
