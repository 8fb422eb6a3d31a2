package app.parser

/** [h] — referenced as a function reference. */
internal class ImportRefQueryRefH(receiver: ImportRefQuery) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, ImportRefQuery::class.java, "h", "h(Lo/apO;)V", 0), (SyntaxNode) -> Any? {
    /**
     * Equal receivers with the same name and signature yield equal references to h.
     */
    override fun invoke(node: SyntaxNode) = (receiver as ImportRefQuery).h(node)
}
