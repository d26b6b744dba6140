/*
 * Builds a closed syntax highlighter over a pty lexeme token store and lines view. For a requested
 * range, highlightRange clips tokens with the private query and maps each one to an interval
 * holding the lexeme's attribute key. The copy of the key gets a line marker when the token starts
 * at the end of the range's first line, or when it reaches the end of the text and the last line
 * is empty. The state is the pair that init returns, and highlightRange passes it back unchanged.
 */
package fleet.frontend.run.impl.pty.view

import andel.intervals.Interval
import andel.text.TextRange
import andel.text.TextView
import andel.text.getLine
import andel.text.lineEndOffset
import andel.tokens.Tokens
import andel.tokens.getTokenIndex

import fleet.frontend.run.impl.pty.model.PtyLexeme
import fleet.frontend.run.impl.pty.model.PtyLinesView

import noria.model.components.editor.ClosedSyntaxHighlighter
import noria.model.components.editor.TextAttributesKey

/**
 * This is true when the last line starts at charCount, so it holds no characters.
 */
private fun PtyLinesView.isLastPtyTextEmptyAndFullLine(): Boolean {
  val lastLine = getLine(lineCount - 1)
  return lineStartOffset(lastLine) == charCount
}

private fun Tokens<PtyLexeme>.query(from: Int, to: Int): List<Pair<TextRange, PtyLexeme>> {
  // An empty range gives no tokens and so avoids the lookup at to - 1 below.
  if (from == to) return listOf()
  val tokensView = view()
  val startIdx = tokensView.tokenIndexAtOffset(from)
  // Because to is exclusive, the last token is the one that covers offset to - 1.
  val endInclusive = tokensView.tokenIndexAtOffset(to.dec())
  return (startIdx..endInclusive).map { tokenIndex ->
        val idx = tokenIndex.getTokenIndex()
        // Clips each token to [from, to), so a token 3..10 queried from 5 to 8 becomes 5..8.
        val start = tokensView.tokenStart(idx).coerceAtLeast(from)
        val end = tokensView.tokenEnd(idx).coerceAtMost(to)
    TextRange(start, end) to tokensView.tokenType(idx)
  }
}

internal fun ptyHighlighter(lexemeStore: Tokens<PtyLexeme>, linesView: PtyLinesView) =
  object : ClosedSyntaxHighlighter<Pair<Tokens<PtyLexeme>, PtyLinesView>> {

    override fun init(): Pair<Tokens<PtyLexeme>, PtyLinesView> = lexemeStore to linesView

    override fun highlightRange(state: Pair<Tokens<PtyLexeme>, PtyLinesView>,
                                textView: TextView,
                                range: TextRange): Pair<List<Interval<*, TextAttributesKey>>, Pair<Tokens<PtyLexeme>, PtyLinesView>> {
      // End offset of the line that holds the range start; only tokens that begin right there get
      // the marker.
      val lineEnd = textView.lineEndOffset(textView.lineAt(range.start.toInt()))
      return state.first.query(from = range.start.toInt(), to = range.end.toInt()).map { (textRange, ptyLexeme) ->
        if (textRange.start == lineEnd || (textRange.end.toInt() == textView.charCount && state.second.isLastPtyTextEmptyAndFullLine())) {
          Interval(innerKey = 0L,
                   let = textRange,
                   startIsSticky = false,
                   endIsSticky = false,
                   value = ptyLexeme.attributeKey.copy(hasLineMarker = true))
        }
        else {
          Interval(innerKey = 0L,
                   let = textRange,
                   startIsSticky = false,
                   endIsSticky = false,
                   value = ptyLexeme.attributeKey)
        }
      } to state
    }
  }
