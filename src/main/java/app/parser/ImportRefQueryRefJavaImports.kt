package app.parser

/** [javaImports] — referenced as a function reference. */
internal class ImportRefQueryRefJavaImports(receiver: ImportRefQuery) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, ImportRefQuery::class.java, "javaImports", "javaImports\$sourceparser(Lapp/parser/SyntaxNode;)V", 0), (SyntaxNode) -> Any? {
    /**
     * Arity 1 in the constructor matches this single-argument invoke, which delegates to javaImports.
     */
    override fun invoke(node: SyntaxNode) = (receiver as ImportRefQuery).javaImports(node)
}
