package app.parser

/** [pythonImports] — referenced as a function reference. */
internal class ImportRefQueryRefPythonImports(receiver: ImportRefQuery) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, ImportRefQuery::class.java, "pythonImports", "pythonImports\$sourceparser(Lapp/parser/SyntaxNode;)V", 0), (SyntaxNode) -> Any? {
    /**
     * The receiver is bound once at construction, so each call reaches that instance's pythonImports.
     */
    override fun invoke(node: SyntaxNode) = (receiver as ImportRefQuery).pythonImports(node)
}
