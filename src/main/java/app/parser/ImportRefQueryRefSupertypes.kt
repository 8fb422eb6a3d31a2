package app.parser

/** [supertypes] — referenced as a function reference. */
internal class ImportRefQueryRefSupertypes(receiver: ImportRefQuery) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, ImportRefQuery::class.java, "supertypes", "supertypes\$sourceparser(Lapp/parser/SyntaxNode;)V", 0), (SyntaxNode) -> Any? {
    /**
     * If supertypes is renamed, update the "supertypes" string passed to the superclass too.
     */
    override fun invoke(node: SyntaxNode) = (receiver as ImportRefQuery).supertypes(node)
}
