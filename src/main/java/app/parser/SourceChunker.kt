/*
 * Cuts a source file's lines into chunks. Function bodies are added first, then type headers, then
 * a leading file header, and finally windows over the remaining gaps. All steps share one
 * `covered` array, which `addChunk` fills and only the gap scan reads. That ordering means each
 * later step sees what earlier chunks already claimed. Chunks with a repeated id are dropped at
 * the end.
 */
package app.parser

import com.c0x12c.sourceparser.parse.ParsedChunk
import com.c0x12c.sourceparser.parse.ParsedSymbol

object SourceChunker {
  private const val TARGET_LINES = 60
  private const val OVERLAP_LINES = 10
  private const val MAX_CHUNK_BYTES = 8_000
  private const val MAX_LINES_PER_CHUNK = 80

  fun chunkSource(
    source: String,
    lines: List<String>,
    symbols: List<ParsedSymbol>,
  ): List<ParsedChunk> {
    val chunks = mutableListOf<ParsedChunk>()
    // Indexed by 1-based line number.
    val covered = BooleanArray(lines.size + 2)
    symbols.filter { it.callable }.forEach {
      addSplitChunks(lines, covered, chunks, source, it.startLine, it.endLine, "function", it)
    }
    symbols.filterNot { it.callable }.forEach { type ->
      val firstMethod =
        symbols
          .filter { it.callable && it.startLine > type.startLine && it.startLine <= type.endLine }
          .minOfOrNull { it.startLine }
      // For a type spanning 10..50 whose first method starts at 18, the header ends at 17. With no
      // method inside, it runs to 50. In both cases `headerEnd` then caps it at `startLine` plus
      // 59.
      val declarationEnd = minOf(type.endLine, (firstMethod ?: type.endLine + 1) - 1)
      val headerEnd = minOf(declarationEnd, type.startLine + TARGET_LINES - 1)
      addChunk(
        lines,
        covered,
        chunks,
        source,
        type.startLine,
        maxOf(type.startLine, headerEnd),
        if (type.kind == "element") "element" else "class",
        type,
      )
    }
    val firstSymbol = symbols.minOfOrNull { it.startLine }
    if (firstSymbol != null && firstSymbol > 1) {
      addChunk(lines, covered, chunks, source, 1, minOf(firstSymbol - 1, TARGET_LINES), "header")
    }
    // Collect runs of lines not covered by any symbol chunk.
    var start = -1
    // Running one past the last line acts as a sentinel that flushes a run reaching the end of the
    // file.
    for (lineNumber in 1..lines.size + 1) {
      val uncovered = lineNumber <= lines.size && !covered[lineNumber]
      if (uncovered && start < 0) start = lineNumber
      if (!uncovered && start >= 0) {
        val end = lineNumber - 1
        // Gaps with fewer than two non-blank lines are not chunked.
        if ((start..end).count { lines[it - 1].isNotBlank() } >= 2) {
          addSplitChunks(lines, covered, chunks, source, start, end, "window")
        }
        start = -1
      }
    }
    // The first chunk with each id is kept. Ids repeat when the same source, kind, range and
    // symbol occur twice.
    return chunks.distinctBy { it.id }
  }

  private fun addChunk(
    lines: List<String>,
    covered: BooleanArray,
    chunks: MutableList<ParsedChunk>,
    source: String,
    startLine: Int,
    endLine: Int,
    kind: String,
    symbol: ParsedSymbol? = null,
  ) {
    // With an empty `lines` list, this clamps to 1..1, the text is empty, and the method returns
    // without adding anything.
    val start = startLine.coerceIn(1, lines.size.coerceAtLeast(1))
    val end = endLine.coerceIn(start, lines.size.coerceAtLeast(1))
    val text = lines.subList(start - 1, minOf(end, lines.size)).joinToString("\n")
    if (text.isBlank()) return
    (start..end).forEach { covered[it] = true }
    // The stored text is cut to `MAX_CHUNK_BYTES` characters, but `startLine` and `endLine` still
    // describe the full range.
    chunks +=
      ParsedChunk(
        id = IdHasher.hash("$source|$kind|$start|$end|${symbol?.id}"),
        source = source,
        startLine = start,
        endLine = end,
        symbolId = symbol?.id,
        symbolName = symbol?.qualified,
        kind = kind,
        text = text.take(MAX_CHUNK_BYTES),
      )
  }

  private fun addSplitChunks(
    lines: List<String>,
    covered: BooleanArray,
    chunks: MutableList<ParsedChunk>,
    source: String,
    startLine: Int,
    endLine: Int,
    kind: String,
    symbol: ParsedSymbol? = null,
  ) {
    val end = minOf(endLine, lines.size.coerceAtLeast(1))
    // Ranges of up to 80 lines stay whole. Longer ones become 60-line windows that overlap by 10:
    // for 1..150 the windows are 1-60, 51-110 and 101-150.
    if (end - startLine + 1 <= MAX_LINES_PER_CHUNK) {
      addChunk(lines, covered, chunks, source, startLine, end, kind, symbol)
      return
    }
    // Split long ranges into overlapping windows.
    var chunkStart = startLine
    while (chunkStart <= end) {
      val chunkEnd = minOf(end, chunkStart + TARGET_LINES - 1)
      addChunk(lines, covered, chunks, source, chunkStart, chunkEnd, kind, symbol)
      if (chunkEnd == end) break
      chunkStart = chunkEnd - OVERLAP_LINES + 1
    }
  }
}
