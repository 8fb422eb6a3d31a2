package app.parser

import com.c0x12c.sourceparser.Language

/**
 * Name and kind heuristics for tree-sitter declaration nodes.
 *
 * The grammars disagree on how a type is spelled: Rust `impl` items have
 * no name; Go keeps struct/interface shape outside the declaration; C needs the
 * typedef-of-anonymous-enum unwrap. Python classes found to be enums are
 * remembered as enum bases for later classes seen by the same resolver.
 */
internal class TypeNameResolver(
    private val language: Language,
    private val source: SourceReader,
) {
    /** Python classes whose base list marks them as an enum. */
    private val enumBaseNames: HashSet<String> = HashSet(knownEnumBases)

    /** The declared name of [node], or null when none is found or it isn't a plain identifier. */
    fun declaredName(node: SyntaxNode): String? {
        val raw = when {
            // Rust `impl` items are nameless; fall back to the implemented type.
            language == Language.RUST && node.type() == "impl_item" ->
                node.field("type")?.let(::nodeText)
            // Go: take the name only when the declared type is a struct or an interface,
            // otherwise go unnamed.
            language == Language.GO -> {
                val body = node.field("type")
                // `type ID int` and aliases stay unnamed.
                if (body != null && body.type() in structTypeNames)
                    node.field("name")?.let(source::text)
                else null
            }
            // C: `typedef enum { ... } Name` — the declared name is on
            // the declarator, and the enum specifier may be anonymous.
            language in cFamily && node.type() == "type_definition" -> {
                // A typedef of anything but an enum with a body gives null.
                val enumSpec = node.field("type")
                    ?.takeIf { it.type() == "enum_specifier" && it.field("body") != null }
                val declarator = enumSpec?.let { node.field("declarator") }
                    ?.takeIf { it.type() == "type_identifier" }
                    ?.let(source::text)
                val specName = enumSpec?.field("name")?.let(source::text)
                // The declarator is returned only when it differs from the enum's own tag.
                // `typedef enum Color {..} Color` gives null.
                declarator?.takeIf { it != specName }
            }
            // A bare mention `struct Foo;` is a forward declaration, not a definition.
            language in cFamily && node.type() in classLikeSpecifiers &&
                node.field("body") == null -> null
            else -> when (language) {
                Language.KOTLIN ->
                    node.childOfType("type_identifier", "simple_identifier")?.let(source::text)
                Language.JULIA -> {
                    val head = node.field("name")
                        ?: node.childOfType("type_head")?.childSequence()
                            ?.firstOrNull { it.type() == "identifier" }
                    head?.let(source::text)
                }
                Language.DART, Language.OBJC ->
                    (node.field("name") ?: node.childOfType("identifier", "type_identifier"))?.let(::nodeText)
                else -> node.field("name")?.let(::nodeText)
            }
        }
        // Every branch passes this check, so text that is not a single identifier becomes null.
        return raw?.takeIf { LanguageRules.IDENTIFIER.matches(it) }
    }

    /**
     * A best-effort kind label — the tree-sitter node type plus keywords
     * sitting before the name.
     */
    fun declarationKind(node: SyntaxNode): String {
        val nodeType = node.type()
        val keywords = declarationKeywords(node)
        val bodyType = if (language == Language.GO) node.field("type")?.type() else null

        // Python infers its kind from the base list: `class Status(Enum)` is an
        // enum and `class Api(Protocol)` is an interface.
        if (language == Language.PYTHON) {
            // A Python base-list verdict overrides every node-type rule below.
            pythonKindFromBases(node)?.let { return it }
        }
        return when {
            // This must precede the "interface" substring test, or `class_interface` would be
            // labeled an interface.
            nodeType == "class_interface" -> "class"
            nodeType.contains("interface") || nodeType.contains("protocol") || nodeType.contains("trait") ||
                nodeType == "abstract_definition" ||
                "interface" in keywords || bodyType == "interface_type" -> "interface"
            nodeType.contains("namespace") -> "namespace"
            nodeType == "module" || nodeType == "module_definition" -> "module"
            nodeType.contains("struct") || "struct" in keywords || bodyType == "struct_type" -> "struct"
            // Every C `type_definition` is labeled an enum.
            nodeType.contains("enum") || "enum" in keywords || nodeType == "type_definition" -> "enum"
            nodeType.contains("extension") || "extension" in keywords -> "extension"
            nodeType.contains("object") || "object" in keywords -> "object"
            else -> "class"
        }
    }

    // ============================================
    // Private helpers
    // ============================================

    /** `Protocol` => interface; `Enum`/`IntFlag`/known enum subclass => enum. */
    private fun pythonKindFromBases(node: SyntaxNode): String? {
        // `Enum` and `enum.Enum` both yield "Enum". `typing.Protocol[T]` yields "Protocol". Other
        // base forms, such as keyword arguments, are dropped.
        val bases = node.field("superclasses")?.childList().orEmpty().mapNotNull { base ->
            when (base.type()) {
                "identifier" -> source.text(base)
                "attribute" -> base.field("attribute")?.let(source::text)
                "subscript" -> base.field("value")?.let { v ->
                    if (v.type() == "attribute") v.field("attribute")?.let(source::text) else source.text(v)
                }
                else -> null
            }
        }
        // Protocol is checked first, so a class listing both Protocol and an enum base is an
        // interface and is not remembered.
        if ("Protocol" in bases) return "interface"
        if (bases.any { it in enumBaseNames }) {
            // Learning the subclass name here means a later class extending it is also an enum.
            // Results therefore depend on the order declarations reach the same resolver.
            declaredName(node)?.let { enumBaseNames += it }
            return "enum"
        }
        return null
    }

    /** Keywords appearing in the declaration header before its name. */
    private fun declarationKeywords(node: SyntaxNode): Set<String> {
        val nameNode = node.field("name")
            ?: node.childOfType("type_identifier", "simple_identifier", "identifier")
            ?: return emptySet()
        val headerChildren = node.childList().filter { it.end() <= nameNode.start() }
        // Collection starts after the last unnamed header token. With none, it starts at the
        // node's start.
        var cursor = headerChildren.lastOrNull { !it.isNamed() }?.end() ?: node.start()
        // An unnamed token reaching the name leaves no keyword text.
        if (cursor >= nameNode.start()) return emptySet()

        val out = HashSet<String>()
        for (child in headerChildren) {
            // Named children already behind the cursor contribute nothing.
            if (!child.isNamed() || child.end() <= cursor) continue
            if (child.start() > cursor)
                out += source.slice(cursor, child.start()).split(' ', '\n', '\t', '\r').filter { it.isNotEmpty() }
            // maxOf keeps the cursor from moving backwards over overlapping children.
            cursor = maxOf(cursor, child.end())
        }
        if (nameNode.start() > cursor)
            out += source.slice(cursor, nameNode.start()).split(' ', '\n', '\t', '\r').filter { it.isNotEmpty() }
        return out
    }

    private fun nodeText(node: SyntaxNode): String = LanguageRules.nameText(source, node)

    private companion object {
        val structTypeNames = setOf("struct_type", "interface_type")
        val classLikeSpecifiers = setOf("class_specifier", "struct_specifier", "union_specifier", "enum_specifier")
        // These are copied into each resolver's own set, so learned names never leak between
        // resolvers.
        val knownEnumBases = setOf("Enum", "IntEnum", "StrEnum", "Flag", "IntFlag", "ReprEnum")
        val cFamily = setOf(Language.C, Language.CPP, Language.OBJC)
    }
}
