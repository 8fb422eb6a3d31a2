package app.parser

/** [goImports] — referenced as a function reference. */
internal class ImportRefQueryRefGoImports(receiver: ImportRefQuery) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, ImportRefQuery::class.java, "goImports", "goImports\$sourceparser(Lapp/parser/SyntaxNode;)V", 0), (SyntaxNode) -> Any? {
    /**
     * This returns Unit like goImports and forwards the node unchanged to the bound receiver.
     */
    override fun invoke(node: SyntaxNode) = (receiver as ImportRefQuery).goImports(node)
}
