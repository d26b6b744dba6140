package fleet.frontend.run.impl.pty.model

/**
 * Read-only side of the view; ptyLines() returns the current contents as a PtyLines value.
 */
interface PtyLinesView {
  val lineCount: Int
  val charCount: Int

  fun lineStartOffset(lineNumber: Int): Int
  fun lineAt(offset: Int): Int
  fun ptyLines(): PtyLines
}
