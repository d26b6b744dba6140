/*
 * Runs f on a new mutable view of these lines, then returns the lines that view holds afterwards.
 */
package fleet.frontend.run.impl.pty.model

internal fun PtyLines.mutate(f: (MutablePtyLinesView) -> Unit): PtyLines {
  val mutablePtyLinesView = mutable()
  f(mutablePtyLinesView)
  return mutablePtyLinesView.ptyLines()
}
