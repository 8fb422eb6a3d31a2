package app.parser

/** [jsImports] — referenced as a function reference. */
internal class ImportRefQueryRefJsImports(receiver: ImportRefQuery) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, ImportRefQuery::class.java, "jsImports", "jsImports\$sourceparser(Lapp/parser/SyntaxNode;)V", 0), (SyntaxNode) -> Any? {
    /**
     * Keep the name and signature strings in step with jsImports for reference equality.
     */
    override fun invoke(node: SyntaxNode) = (receiver as ImportRefQuery).jsImports(node)
}
