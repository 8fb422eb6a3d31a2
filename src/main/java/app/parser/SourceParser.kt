package app.parser

import com.c0x12c.sourceparser.Language
import com.c0x12c.sourceparser.parse.ParsedCall
import com.c0x12c.sourceparser.parse.ParsedSymbol

/**
 * Walks a parsed source tree once in pre-order and collects every [ParsedSymbol] it declares and
 * every [ParsedCall] made from within a callable symbol.
 */
class SourceParser(
  private val filePath: String,
  private val language: Language,
  private val document: SourceReader,
  // Language recorded on emitted symbols; differs from [language] when embedded code is parsed
  // in another dialect (e.g. scripts inside markup).
  private val parseLanguage: Language = language,
) {
  val symbols = mutableListOf<ParsedSymbol>()
  val calls = mutableListOf<ParsedCall>()
  private val symbolIds = SymbolIdFactory()
  private val moduleName = IdHasher.moduleName(filePath)

  /**
   * Pre-order walk over an explicit stack, so deep trees don't grow the call stack.
   */
  fun walk() {
    /** One pre-order frame: the node, the name of its enclosing scope, its nearest enclosing
     * callable symbol, and whether that scope is a declared construct. */
    class Walk(val node: Node, val scope: String, val symbol: ParsedSymbol?, val topLevel: Boolean)

    val deque = ArrayDeque<Walk>()
    deque.addLast(Walk(document.rootNode(), moduleName, null, false))

    while (deque.isNotEmpty()) {
      /**
       * Children are pushed in reverse order, so taking from the end visits them first to last.
       */
      val walkedNode = deque.removeLast()
      val node = walkedNode.node
      var scope = walkedNode.scope
      var symbol = walkedNode.symbol
      var topLevel = walkedNode.topLevel

      if (node.type() in language.types) {
        val name = nameExtractor.declaredName(node)
        if (name != null) {
          scope = name
          // A namespace scopes its members' names without marking them as nested.
          topLevel = node.type() != "namespace_definition"
          // `impl_item` only provides a scope; no symbol is emitted for it.
          if (node.type() != "impl_item") {
            // Declarations directly at module level get an empty qualifier.
            val qualifier = if (walkedNode.topLevel || walkedNode.scope != moduleName) walkedNode.scope else ""
            symbols += createSymbol(node, name, qualifier, nameExtractor.declarationKind(node), false, null)
          }
        }
      }

      val match = scopeMatcher.parseFunction(node)
      if (match != null) {
        // A function without an explicit qualifier is qualified by its enclosing scope.
        val enclosingName: String = match.qualifier
          ?: walkedNode.scope
        // Uses the enclosing frame's scope and topLevel, not values a declaration match on this
        // same node just set. An explicit qualifier or a declared enclosing construct makes it
        // nested; a namespace does not.
        val nested = match.qualifier != null || walkedNode.topLevel
        val kind = scopeMatcher.classifyKind(match, enclosingName, nested)
        // Replaces the inherited symbol, so calls further down belong to the innermost callable.
        symbol = createSymbol(match.node, match.name, enclosingName, kind, true, match)
        symbols += symbol
      }

      /**
       * Calls outside every callable symbol, such as at module level, are dropped.
       */
      if (symbol != null && node.type() in language.calls) {
        // The call's symbolId is always overwritten with the enclosing symbol's id.
        callParser.parseCall(node)?.let { calls += it.copy(symbolId = symbol.id) }
      }

      for (i in node.children().indices.reversed()) {
        // Children inherit this node's scope, symbol and topLevel, including any changes made
        // above.
        deque.addLast(Walk(node.children()[i], scope, symbol, topLevel))
      }
    }
  }

  private val nameExtractor = TypeNameResolver(language, document)
  private val scopeMatcher = FunctionExtractor(language, document)
  /**
   * Built only when the first call inside a callable symbol is reached.
   */
  private val callParser: CallParser by lazy { newCallParser() }

  private fun newCallParser() = CallParser(language, document)

  /**
   * Builds the [ParsedSymbol] for [node]; a function [match] supplies the body extent, the
   * parameters and the relations.
   */
  private fun createSymbol(
    node: Node,
    name: String,
    qualifier: String,
    kind: String,
    callable: Boolean,
    match: NameMatch?,
  ): ParsedSymbol {
    return ParsedSymbol(
      id = symbolIds.create(filePath, qualifier, name, kind),
      name = name,
      qualifier = qualifier,
      kind = kind,
      callable = callable,
      language = parseLanguage.id,
      path = filePath,
      startLine = node.startLine(),
      endLine = maxOf(node.endLine(), match?.bodyNode?.endLine() ?: 0),
      signature = summarize(node),
      // Source text from the declaration start through the end of its body when the body reaches
      // past the node, capped at 5,000 characters.
      text = (
        match?.bodyNode
          ?.takeIf { it.endOffset() > node.endOffset() }
          ?.let { document.slice(node.startOffset(), it.endOffset()) }
          ?: document.text(node)
        ).take(5_000),
      parameters = match?.let(scopeMatcher::parameters) ?: emptyList(),
      relations = match?.let { relationExtractor.summarize(it.node, it.bodyNode, name) } ?: emptyList(),
    )
  }

  private val relationExtractor = BlockSummarizer(language, document)

  /**
   * Compact signature from the declaration head (text before the body, or the first line when no
   * body is found), whitespace compacted and capped at 240 characters.
   */
  private fun summarize(node: Node): String {
    // The body is the `body` field, else the first child of one of these types.
    val body = node.childByFieldName("body")
      ?: node.firstChildOfType(
        "function_body",
        "class_body",
        "block",
        "compound_statement",
        "statement_block",
        "declaration_list",
        "field_declaration_list",
      )
    // A body starting at the node's own start leaves no head, so the first line is used instead; a
    // null slice gives an empty signature. A first line `class A {` becomes `class A`.
    return (
      if (body != null && body.startOffset() > node.startOffset()) document.slice(node.startOffset(), body.startOffset()) ?: ""
      else document.text(node).lineSequence().first()
      )
      .replace(WHITESPACE, " ").trim().removeSuffix("{").trim().take(240)
  }

  companion object {
    /**
     * Compiled once and shared by all instances.
     */
    private val WHITESPACE = Regex("\\s+")
  }
}
