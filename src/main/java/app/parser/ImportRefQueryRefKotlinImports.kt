/*
 * Lets the handler list call kotlinImports on the bound ImportRefQuery as a one-argument function.
 */
package app.parser

/** [kotlinImports] — referenced as a function reference. */
internal class ImportRefQueryRefKotlinImports(receiver: ImportRefQuery) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, ImportRefQuery::class.java, "kotlinImports", "kotlinImports\$sourceparser(Lapp/parser/SyntaxNode;)V", 0), (SyntaxNode) -> Any? {
    /**
     * Casts the stored receiver back before the call.
     */
    override fun invoke(node: SyntaxNode) = (receiver as ImportRefQuery).kotlinImports(node)
}
