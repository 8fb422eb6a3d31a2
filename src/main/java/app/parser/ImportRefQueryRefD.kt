package app.parser

/** [d] — referenced as a function reference. */
internal class ImportRefQueryRefD(receiver: ImportRefQuery) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, ImportRefQuery::class.java, "d", "d(Lo/apO;)V", 0), (SyntaxNode) -> Any? {
    /**
     * Arity 1 in the constructor matches this single-argument invoke, which delegates to d.
     */
    override fun invoke(node: SyntaxNode) = (receiver as ImportRefQuery).d(node)
}
