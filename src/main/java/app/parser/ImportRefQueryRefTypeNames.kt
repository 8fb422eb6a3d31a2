/*
 * Lets typeNames of the bound ImportRefQuery run as one entry of its handler list.
 */
package app.parser

/** [typeNames] — referenced as a function reference. */
internal class ImportRefQueryRefTypeNames(receiver: ImportRefQuery) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, ImportRefQuery::class.java, "typeNames", "typeNames\$sourceparser(Lapp/parser/SyntaxNode;)V", 0), (SyntaxNode) -> Any? {
    /**
     * Casts the stored receiver back before the call.
     */
    override fun invoke(node: SyntaxNode) = (receiver as ImportRefQuery).typeNames(node)
}
