package app.parser

import com.c0x12c.sourceparser.Language
import com.c0x12c.sourceparser.typeref.ParsedTypeRef

/**
 * Imports (kind "import") and references to type names ("new", "type", "extends") of one parsed
 * file. The tree is walked once; each node is handed to every handler, from [kotlinImports] to [supertypes].
 */
class ImportRefQuery(private val language: Language, private val source: SourceReader) {
    private val refs = mutableListOf<ParsedTypeRef>()
    private val constructions = setOf("new_expression", "object_creation_expression", "instance_expression")
    private val handlers: List<(SyntaxNode) -> Any?> = listOf(
        ImportRefQueryRefKotlinImports(this), ImportRefQueryRefJavaImports(this), ImportRefQueryRefJsImports(this), ImportRefQueryRefPythonImports(this),
        ImportRefQueryRefGoImports(this), ImportRefQueryRefConstructedTypes(this), ImportRefQueryRefTypeNames(this), ImportRefQueryRefSupertypes(this),
    )

    fun typeRefs(): List<ParsedTypeRef> {
        refs.clear()
        source.root.descendants().forEach { node -> handlers.forEach { it(node) } }
        return refs.distinct()
    }

    private fun add(kind: String, name: String, qualifier: String?, node: SyntaxNode) {
        if (name.isNotEmpty()) refs += ParsedTypeRef(kind, name, qualifier?.takeIf { it.isNotEmpty() }, node.startLine)
    }

    /** Adds a dotted import path as qualifier and last name; a wildcard import gets the name `*`. */
    private fun addDotted(path: String, wildcard: Boolean, node: SyntaxNode) =
        if (wildcard) add("import", "*", path, node) else add("import", path.substringAfterLast('.'), path.substringBeforeLast('.', ""), node)

    /** Kotlin: `import a.b.C`, `import a.b.*`. */
    internal fun kotlinImports(node: SyntaxNode) {
        if (language != Language.KOTLIN || node.type != "import_header") return
        val path = node.firstChild("identifier")?.let(source::text)?.filterNot { it.isWhitespace() } ?: return
        addDotted(path, node.firstChild("wildcard_import") != null || source.text(node).trimEnd().endsWith("*"), node)
    }

    /** Java and Groovy: `import a.b.C;`, `import static a.B.m;`, `import a.b.*;`. */
    internal fun javaImports(node: SyntaxNode) {
        if (language != Language.JAVA && language != Language.GROOVY || node.type != "import_declaration") return
        val path = node.firstChild("scoped_identifier", "identifier")?.let(source::text)?.filterNot { it.isWhitespace() } ?: return
        addDotted(path, node.firstChild("asterisk") != null, node)
    }

    /** JavaScript and TypeScript: `import … from "module"` and `import "module"`. */
    internal fun jsImports(node: SyntaxNode) {
        if (language.family != "js" || node.type != "import_statement") return
        node.field("source")?.let { add("import", source.text(it).trim('"', '\'', '`'), null, node) }
    }

    /** Python: `import a.b` and `from a.b import c`; the module is the name. */
    internal fun pythonImports(node: SyntaxNode) {
        if (language != Language.PYTHON) return
        val modules = when (node.type) {
            "import_statement" -> node.fields("name").map { it.field("name") ?: it }
            "import_from_statement" -> listOfNotNull(node.field("module_name"))
            else -> return
        }
        modules.forEach { add("import", source.text(it), null, node) }
    }

    /** Go: each spec of `import "fmt"` or `import ( m "math" )`. */
    internal fun goImports(node: SyntaxNode) {
        if (language != Language.GO || node.type != "import_spec") return
        node.field("path")?.let { add("import", source.text(it).trim('"', '`'), null, node) }
    }

    /** A constructed type: `new X()`. */
    internal fun constructedTypes(node: SyntaxNode) {
        if (node.type !in constructions) return
        val type = node.field("constructor") ?: node.field("type") ?: node.firstChild("type_identifier", "name", "qualified_name") ?: return
        if (type.type in LanguageRules.typeKinds()) add("new", LanguageRules.nameText(source, type), null, type)
    }

    /** A type name written in a type position, such as an annotation or a parameter's type. */
    internal fun typeNames(node: SyntaxNode) {
        if (node.type != "type_identifier" || node.fieldName == "name" || node.parent?.type in language.types) return
        add("type", source.text(node), null, node)
    }

    /** A supertype named by an expression: `class A extends B` in JavaScript, `class A(B)` in Python. */
    internal fun supertypes(node: SyntaxNode) {
        val supertypes = when {
            node.type == "extends_clause" -> node.fields("value")
            node.type == "class_heritage" -> node.children.filter { it.type == "identifier" }
            language == Language.PYTHON && node.type == "class_definition" -> node.field("superclasses")?.children.orEmpty()
            else -> return
        }
        supertypes.filter { it.type == "identifier" }.forEach { add("extends", source.text(it), null, it) }
    }
}
