package app.parser

/** [constructedTypes] — referenced as a function reference. */
internal class ImportRefQueryRefConstructedTypes(receiver: ImportRefQuery) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, ImportRefQuery::class.java, "constructedTypes", "constructedTypes\$sourceparser(Lapp/parser/SyntaxNode;)V", 0), (SyntaxNode) -> Any? {
    /**
     * Equal receivers with the same name and signature yield equal references to constructedTypes.
     */
    override fun invoke(node: SyntaxNode) = (receiver as ImportRefQuery).constructedTypes(node)
}
