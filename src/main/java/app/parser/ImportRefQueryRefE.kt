package app.parser

/** [e] — referenced as a function reference. */
internal class ImportRefQueryRefE(receiver: ImportRefQuery) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, ImportRefQuery::class.java, "e", "e(Lo/apO;)V", 0), (SyntaxNode) -> Any? {
    /**
     * Keep the name and signature strings in step with e for reference equality.
     */
    override fun invoke(node: SyntaxNode) = (receiver as ImportRefQuery).e(node)
}
