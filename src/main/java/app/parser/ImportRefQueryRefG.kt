package app.parser

/** [g] — referenced as a function reference. */
internal class ImportRefQueryRefG(receiver: ImportRefQuery) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, ImportRefQuery::class.java, "g", "g(Lo/apO;)V", 0), (SyntaxNode) -> Any? {
    /**
     * This returns Unit like g and forwards the node unchanged to the bound receiver.
     */
    override fun invoke(node: SyntaxNode) = (receiver as ImportRefQuery).g(node)
}
