package app.parser

/** [i] — referenced as a function reference. */
internal class ImportRefQueryRefI(receiver: ImportRefQuery) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, ImportRefQuery::class.java, "i", "i(Lo/apO;)V", 0), (SyntaxNode) -> Any? {
    /**
     * The cast cannot fail because only an ImportRefQuery is accepted as the receiver.
     */
    override fun invoke(node: SyntaxNode) = (receiver as ImportRefQuery).i(node)
}
