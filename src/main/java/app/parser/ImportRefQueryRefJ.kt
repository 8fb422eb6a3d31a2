package app.parser

/** [j] — referenced as a function reference. */
internal class ImportRefQueryRefJ(receiver: ImportRefQuery) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, ImportRefQuery::class.java, "j", "j(Lo/apO;)V", 0), (SyntaxNode) -> Any? {
    /**
     * If j is renamed, update the "j" string passed to the superclass too.
     */
    override fun invoke(node: SyntaxNode) = (receiver as ImportRefQuery).j(node)
}
