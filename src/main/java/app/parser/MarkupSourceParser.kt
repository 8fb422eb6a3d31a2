/*
 * Turns a markup document into a ParsedSource. One pass over the markup tree records elements that
 * have an id as symbols. The same pass collects the raw text of each script element whose type is
 * blank or mentions javascript or module. Those texts are spliced into one blob as long as the
 * source, parsed in a dialect chosen from the lang attributes, and passed to the injector and
 * SourceParser. The resulting references are split by whether their names match a symbol found in
 * this file.
 */
package app.parser

import com.c0x12c.sourceparser.Language
import com.c0x12c.sourceparser.parse.ParsedCall
import com.c0x12c.sourceparser.parse.ParsedSource
import com.c0x12c.sourceparser.parse.ParsedSymbol
import com.c0x12c.sourceparser.typeref.ParsedTypeRef

// Parses markup: elements with an id become symbols, and the inline script regions are parsed
// together as one JavaScript/TypeScript blob.
object MarkupSourceParser {
  fun parseMarkup(
    path: String,
    language: Language,
    source: String,
    lineBoundaries: List<String>,
    markupInjector: (Language, SourceReader) -> Unit,
  ): ParsedSource {
    val markupSource = ParserBridge.parse(language.id, source)
    // Dialect all script regions are parsed in; the symbols keep the markup [language]
    // through SourceParser's parseLanguage.
    var dialect = Language.JAVASCRIPT
    val moduleName = IdHasher.moduleName(path)
    val symbolIds = SymbolIdFactory()
    val symbols = mutableListOf<ParsedSymbol>()
    val regions = mutableListOf<Node>()

    for (child in markupSource.rootNode().descendants()) {
      when (child.type()) {
        "element" -> {
          // Elements with neither a start tag nor a self-closing tag are skipped.
          val tag = child.firstChildOfType("start_tag", "self_closing_tag") ?: continue
          // Attribute names are lowercased, so ID and id both match; a blank or missing id yields
          // no symbol.
          val elementId = collectAttributes(markupSource, tag)["id"]
          if (!elementId.isNullOrBlank()) {
            symbols += ParsedSymbol(
              id = symbolIds.create(path, moduleName, "#$elementId", "element"),
              name = "#$elementId",
              qualifier = moduleName,
              kind = "element",
              callable = false,
              language = language.id,
              path = path,
              startLine = child.startLine(),
              endLine = child.endLine(),
              signature = markupSource.signature(child),
              text = markupSource
                .text(child)
                .take(5_000),
            )
          }
        }

        "script_element" -> {
          // The dialect only moves forward across scripts: ts then tsx gives TSX, while tsx then
          // ts stays TSX.
          val startTag = child.firstChildOfType("start_tag")
          val attributes = startTag?.let { collectAttributes(markupSource, it) } ?: emptyMap()
          val type = (attributes["type"] ?: "").lowercase()
          // Any <script lang="tsx"> switches the whole blob to TSX; "ts"/"typescript" switches
          // a JavaScript blob to TypeScript.
          dialect = when ((attributes["lang"] ?: "").lowercase()) {
            "tsx" -> Language.TSX

            "ts", "typescript" -> if (dialect ==
              Language.JAVASCRIPT
            ) Language.TYPESCRIPT else dialect

            else -> dialect
          }
          // Only the type decides inclusion; the lang check above has already run, so an excluded
          // script can still change the dialect.
          if (type.isBlank() || type.contains("javascript") || type.contains("module")) {
            child.firstChildOfType("raw_text")?.let(regions::add)
          }
        }
      }
    }

    val calls = mutableListOf<ParsedCall>()
    val typeRefs = mutableListOf<ParsedTypeRef>()
    // Starts from the markup parse's error state; an error in the blob parse also marks the result
    // partial.
    var partialParse = markupSource.hasErrors()

    if (regions.isNotEmpty()) {
      /** Synthesize one parseable blob: each region's text at its original offset (newlines
       * preserved so lines stay source-true), the gaps between regions blanked, and a gap without
       * a line break starting with a `;` so that regions on one line don't run together. */
      val blob = buildString(source.length) {
        val offsetMapper = OffsetMapper(source)
        var cursor = 0
        for ((index, region) in regions.withIndex()) {
          // Region offsets are converted into character indices of source before slicing and
          // copying.
          val start = offsetMapper.charOffset(region.startOffset())
          val end = offsetMapper.charOffset(region.endOffset())
          val gap = source.substring(cursor, start)
          when {
            // Example: two scripts on one line separated by 17 characters of closing and opening
            // tags become ';' plus 16 spaces, so offsets stay aligned with source.
            index > 0 && !gap.contains('\n') && gap.isNotEmpty() -> {
              append(';')
              repeat(gap.length - 1) { append(' ') }
            }

            else -> gap.forEach { append(if (it == '\n') '\n' else ' ') }
          }
          append(source, start, end)
          cursor = end
        }
        // The text after the last region is blanked the same way, leaving the blob exactly
        // source.length characters long.
        source.substring(cursor).forEach { append(if (it == '\n') '\n' else ' ') }
      }
      val blobSource = ParserBridge.parse(dialect.id, blob)
      // The injector receives the blob reader before any symbols are extracted from it.
      markupInjector(dialect, blobSource)
      partialParse = partialParse || blobSource.hasErrors()
      // The last argument keeps the markup language on the emitted symbols while the blob is read
      // in the chosen dialect.
      val extractor = SourceParser(path, dialect, blobSource, language)
      extractor.walk()
      symbols.addAll(extractor.symbols)
      calls += extractor.calls
      typeRefs += ImportRefQuery(dialect, blobSource).typeRefs()
    }

    // Covers both element symbols and script symbols.
    val embeddedSymbolNames = IdHasher.symbolNames(symbols)

    return ParsedSource(
      path = path,
      language = language,
      symbols = symbols,
      calls = calls,
      chunks = SourceChunker.chunkSource(path, lineBoundaries, symbols),
      lineCount = lineBoundaries.size,
      partialParse = partialParse,
      typeReferences = typeRefs.filterNot {
        // typeReferences keeps imports and any reference naming nothing declared here;
        // moduleReferences below takes the remaining non-import references to local names.
        it.kind !=
          "import" &&
          (it.name in embeddedSymbolNames)
      },
      moduleReferences = typeRefs.filter { it.kind != "import" && (it.name in embeddedSymbolNames) },
    )
  }

  /**
   * Duplicate attribute names keep the last value, a missing name maps to the empty key, and a
   * valueless attribute maps to an empty string.
   */
  private fun collectAttributes(document: SourceReader, tag: Node): Map<String, String> = tag.children().filter { it.type() == "attribute" }.associate { attribute ->
    val value = attribute.firstChildOfType("quoted_attribute_value")?.firstChildOfType("attribute_value")
      ?: attribute.firstChildOfType("attribute_value")
    (attribute.firstChildOfType("attribute_name")?.let { document.text(it).lowercase() }
      ?: "") to
      (value?.let(document::text) ?: "")
  }
}
