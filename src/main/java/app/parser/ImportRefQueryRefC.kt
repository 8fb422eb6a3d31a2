package app.parser

/** [c] — referenced as a function reference. */
internal class ImportRefQueryRefC(receiver: ImportRefQuery) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, ImportRefQuery::class.java, "c", "c(Lo/apO;)V", 0), (SyntaxNode) -> Any? {
    /**
     * The superclass stores the receiver untyped, and the constructor guarantees the cast
     * succeeds.
     */
    override fun invoke(node: SyntaxNode) = (receiver as ImportRefQuery).c(node)
}
