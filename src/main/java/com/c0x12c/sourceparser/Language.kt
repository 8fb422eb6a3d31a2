/*
 * Maps each language id and its file extensions to the grammar node kinds that mark named scopes,
 * callables, calls, instance receivers and constructor names. family groups languages that share
 * call handling, so the three JavaScript-like entries all use "js", and code is false only for
 * HTML. detect chooses a language from an id or a path, and it asks LanguageSelector to choose
 * only when an extension fits several grammars. instanceParameter reads the name a method uses for
 * its own instance, and it knows this name for Python, Go and Rust.
 */
package com.c0x12c.sourceparser

import app.parser.JsxElementTypes
import app.parser.LanguageSelector
import app.parser.SourceReader
import app.parser.SyntaxNode

/**
 * Shared by the JavaScript, TypeScript and TSX entries: call and new expressions plus the element
 * kinds that JsxElementTypes supplies.
 */
private val JS_CALLS = setOf("call_expression", "new_expression") + JsxElementTypes.getJsxElementTypes()

/**
 * A language the library reads, with the tree-sitter node kinds of its grammar that the parsers
 * match: [types] open a named scope, [functions] are callables, [calls] are calls, [instances] are
 * `this`-like receivers; [constructors] are the names a constructor is declared with.
 */
enum class Language(
    val id: String,
    private val extensions: Set<String>,
    val types: Set<String> = emptySet(),
    val functions: Set<String> = emptySet(),
    val calls: Set<String> = emptySet(),
    val instances: Set<String> = emptySet(),
    val constructors: Set<String> = emptySet(),
    val family: String = id,
    val code: Boolean = true,
) {
    // Enum entries are built in declaration order, so TYPESCRIPT and JAVA must stay above TSX and
    // GROOVY, which copy their sets. The extension "h" is listed under C, CPP and OBJC, and detect
    // settles that case by parsing.
    JAVASCRIPT(
        "javascript", setOf("js", "mjs", "cjs", "jsx"),
        types = setOf("class_declaration", "class"),
        functions = setOf("function_declaration", "generator_function_declaration", "method_definition"),
        calls = JS_CALLS, instances = setOf("this"), constructors = setOf("constructor"), family = "js",
    ),
    TYPESCRIPT(
        "typescript", setOf("ts", "mts", "cts"),
        types = setOf("class_declaration", "abstract_class_declaration", "class", "interface_declaration", "enum_declaration", "internal_module", "module"),
        functions = setOf("function_declaration", "generator_function_declaration", "method_definition"),
        calls = JS_CALLS, instances = setOf("this"), constructors = setOf("constructor"), family = "js",
    ),
    TSX("tsx", setOf("tsx"), TYPESCRIPT.types, TYPESCRIPT.functions, JS_CALLS, TYPESCRIPT.instances, TYPESCRIPT.constructors, "js"),
    KOTLIN(
        "kotlin", setOf("kt", "kts"),
        types = setOf("class_declaration", "object_declaration", "companion_object"),
        functions = setOf("function_declaration", "secondary_constructor"),
        calls = setOf("call_expression"), instances = setOf("this_expression"), constructors = setOf("constructor"),
    ),
    JAVA(
        "java", setOf("java"),
        types = setOf("class_declaration", "interface_declaration", "enum_declaration", "record_declaration", "annotation_type_declaration"),
        functions = setOf("method_declaration", "constructor_declaration", "compact_constructor_declaration"),
        calls = setOf("method_invocation", "object_creation_expression"), instances = setOf("this"),
    ),
    GROOVY("groovy", setOf("groovy", "gradle"), JAVA.types, JAVA.functions, JAVA.calls, JAVA.instances),
    PYTHON(
        "python", setOf("py", "pyi", "bzl", "bazel", "star"),
        types = setOf("class_definition"), functions = setOf("function_definition"),
        calls = setOf("call"), constructors = setOf("__init__", "__new__"),
    ),
    GO(
        "go", setOf("go"),
        types = setOf("type_spec"), functions = setOf("function_declaration", "method_declaration"),
        calls = setOf("call_expression", "composite_literal"),
    ),
    RUST(
        "rust", setOf("rs"),
        types = setOf("struct_item", "enum_item", "union_item", "trait_item", "impl_item", "mod_item"),
        functions = setOf("function_item"), calls = setOf("call_expression", "struct_expression"),
        instances = setOf("self"), constructors = setOf("new"),
    ),
    SCALA(
        "scala", setOf("scala", "sc"),
        types = setOf("class_definition", "object_definition", "trait_definition", "enum_definition"),
        functions = setOf("function_definition"), calls = setOf("call_expression", "instance_expression"),
        constructors = setOf("this"),
    ),
    RUBY(
        "ruby", setOf("rb", "rake", "gemspec"),
        types = setOf("class", "module"), functions = setOf("method", "singleton_method"),
        calls = setOf("call"), instances = setOf("self"), constructors = setOf("initialize"),
    ),
    SWIFT(
        "swift", setOf("swift"),
        types = setOf("class_declaration", "protocol_declaration"),
        functions = setOf("function_declaration", "init_declaration", "deinit_declaration", "protocol_function_declaration"),
        calls = setOf("call_expression"), instances = setOf("self_expression"), constructors = setOf("init"),
    ),
    JULIA(
        "julia", setOf("jl"),
        types = setOf("struct_definition", "abstract_definition", "module_definition"),
        functions = setOf("function_definition", "assignment"), calls = setOf("call_expression"),
    ),
    MAKE("make", setOf("mk", "mak"), functions = setOf("rule"), calls = setOf("word")),
    PHP(
        "php", setOf("php"),
        types = setOf("class_declaration", "interface_declaration", "trait_declaration", "enum_declaration", "namespace_definition"),
        functions = setOf("function_definition", "method_declaration"),
        calls = setOf("function_call_expression", "member_call_expression", "nullsafe_member_call_expression", "scoped_call_expression", "object_creation_expression"),
        constructors = setOf("__construct"),
    ),
    C(
        "c", setOf("c", "h"),
        types = setOf("struct_specifier", "union_specifier", "enum_specifier", "type_definition"),
        functions = setOf("function_definition"), calls = setOf("call_expression"),
    ),
    CPP(
        "cpp", setOf("cpp", "cc", "cxx", "hpp", "hh", "hxx", "h"),
        types = setOf("class_specifier", "struct_specifier", "union_specifier", "enum_specifier", "type_definition", "namespace_definition"),
        functions = setOf("function_definition"), calls = setOf("call_expression", "new_expression"),
        instances = setOf("this"),
    ),
    OBJC(
        "objc", setOf("m", "mm", "h"),
        types = setOf("class_interface", "class_implementation", "protocol_declaration", "struct_specifier", "enum_specifier", "type_definition"),
        functions = setOf("function_definition", "method_definition"), calls = setOf("call_expression", "message_expression"),
        instances = setOf("self"), constructors = setOf("init"),
    ),
    LUA("lua", setOf("lua"), functions = setOf("function_declaration"), calls = setOf("function_call"), constructors = setOf("new")),
    R("r", setOf("r"), functions = setOf("function_definition"), calls = setOf("call")),
    DART(
        "dart", setOf("dart"),
        types = setOf("class_definition", "mixin_declaration", "extension_declaration", "enum_declaration"),
        functions = setOf("function_signature"), instances = setOf("this"),
    ),
    CSHARP(
        "csharp", setOf("cs"),
        types = setOf("class_declaration", "struct_declaration", "interface_declaration", "enum_declaration", "record_declaration", "namespace_declaration"),
        functions = setOf("method_declaration", "constructor_declaration", "local_function_statement"),
        calls = setOf("invocation_expression", "object_creation_expression"), instances = setOf("this"),
    ),
    ELIXIR("elixir", setOf("ex", "exs"), calls = setOf("call")),
    ZIG("zig", setOf("zig"), functions = setOf("function_declaration"), calls = setOf("call_expression")),
    BASH("bash", setOf("sh", "bash"), functions = setOf("function_definition"), calls = setOf("command")),
    HTML("html", setOf("html", "htm"), code = false);

    /**
     * The name a method's body uses for its own instance, where the language declares it: Python's
     * first parameter of a method, a Go receiver's name, Rust's `self`.
     */
    fun instanceParameter(function: SyntaxNode, source: SourceReader): String? = when (this) {
        // Python: the first parameter, only when it is a bare identifier and the nearest enclosing
        // type or function is a class_definition. So `def f(self)` directly in a class gives
        // "self", while the same def nested inside another function, or at top level, gives null.
        // The search starts at the function's parent, so the function itself is not counted.
        PYTHON -> function.field("parameters")?.children?.firstOrNull()
            ?.takeIf { it.type == "identifier" && function.ancestors().firstOrNull { a -> a.type in types || a.type in functions }?.type == "class_definition" }
            ?.let(source::text)
        // Go: the first identifier anywhere under the receiver, so a receiver written `(s
        // *Server)` gives "s".
        GO -> function.field("receiver")?.descendants()?.firstOrNull { it.type == "identifier" }?.let(source::text)
        // Rust: "self" whenever the parameter list holds a self_parameter, whatever form it takes,
        // such as `&self`, `&mut self` or `self`.
        RUST -> "self".takeIf { function.field("parameters")?.children?.any { it.type == "self_parameter" } == true }
        else -> null
    }

    companion object {
        /**
         * Holds HTML, the only entry declared with code = false.
         */
        val MARKUP = setOf(HTML)

        /**
         * The language of [key]: a language id, or a path by its file name or extension. Where an
         * extension fits several grammars (`.h`), the one that parses [content] best wins.
         */
        fun detect(key: String, content: () -> String): Language? {
            // An id match wins first; the key is lowercased, so "Kotlin" gives KOTLIN.
            entries.firstOrNull { it.id == key.lowercase() }?.let { return it }
            // Only the last path segment counts, lowercased, so "src/GNUmakefile" becomes
            // "gnumakefile".
            val name = key.substringAfterLast('/').lowercase()
            if (name in setOf("makefile", "gnumakefile")) return MAKE
            // Bazel build and workspace files have no telling extension and are read with the
            // Python grammar.
            if (name in setOf("build", "build.bazel", "workspace", "workspace.bazel")) return PYTHON
            // Takes the text after the last dot, so "lib.tar.gz" is matched on "gz", and a name
            // without a dot matches no entry.
            val fits = entries.filter { name.substringAfterLast('.', "") in it.extensions }
            // content is invoked only when several entries fit, as a ".h" file fits C, CPP and
            // OBJC, so the text is read only for those files. Otherwise the single fit is
            // returned, or null when nothing fits.
            return if (fits.size > 1) LanguageSelector.selectBest(content(), fits) else fits.firstOrNull()
        }
    }
}
