package fleet.frontend.run.impl.pty.model

import andel.text.LineNumber

/**
 * Passing equal bounds with non-empty newLines inserts the lines without removing any.
 */
internal sealed interface MutablePtyLinesView : PtyLinesView {
  /**
   * Replaces range of lines inclusive of [fromIncluding], exclusive of [toExcluding] with [newLines]
   * empty [newLines] leads to range being removed
   * */
  fun replaceLines(
    fromIncluding: LineNumber,
    toExcluding: LineNumber,
    newLines: List<Int>,
  )
}
