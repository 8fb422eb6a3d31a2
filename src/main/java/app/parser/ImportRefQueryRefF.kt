package app.parser

/** [f] — referenced as a function reference. */
internal class ImportRefQueryRefF(receiver: ImportRefQuery) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, ImportRefQuery::class.java, "f", "f(Lo/apO;)V", 0), (SyntaxNode) -> Any? {
    /**
     * The receiver is bound once at construction, so each call reaches that instance's f.
     */
    override fun invoke(node: SyntaxNode) = (receiver as ImportRefQuery).f(node)
}
