package app.parser

/** Name patterns and name-like node kinds that the parsers share across grammars. */
internal object LanguageRules {
    /** A plain identifier, as declared names and type names must be. */
    val IDENTIFIER = Regex("[\\p{L}_$][\\p{L}\\p{N}_$]*")

    /** A callable's name; Ruby names may end in `!`, `?` or `=`. */
    private val NAME = Regex("[\\p{L}_$][\\p{L}\\p{N}_$]*[!?=]?")

    /** A Make target or prerequisite, such as `all`, `main.o` or `build-docs`. */
    private val MAKE_NAME = Regex("[\\w.%/+-]+")

    private val TYPE_KINDS = setOf(
        "identifier", "simple_identifier", "type_identifier", "field_identifier", "property_identifier", "constant", "name",
    )
    private val PARAMETER_NAMES = setOf("identifier", "simple_identifier")

    fun callPattern() = NAME
    fun nameRegex() = NAME
    fun makeCallPattern() = MAKE_NAME
    fun makeTargetRegex() = MAKE_NAME

    /** Node kinds that spell a name, used to keep a callee's node for type lookup. */
    fun typeKinds() = TYPE_KINDS

    /** Node kinds that are a parameter's name by themselves. */
    fun parameterSkipTypes() = PARAMETER_NAMES

    /** The text of a name node, without generic arguments: `Box<T>` gives `Box`. */
    fun nameText(source: SourceReader, node: SyntaxNode): String = source.text(node).substringBefore('<').trim()
}
