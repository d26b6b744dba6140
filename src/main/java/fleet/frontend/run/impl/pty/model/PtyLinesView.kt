/*
 * Read access to line layout: totals, line–offset mapping and a PtyLines snapshot.
 */
package fleet.frontend.run.impl.pty.model

import andel.text.LineNumber

interface PtyLinesView {
  val lineCount: Int
  val charCount: Int

  fun lineStartOffset(lineNumber: LineNumber): Int
  fun lineAt(offset: Int): LineNumber
  fun ptyLines(): PtyLines
}
