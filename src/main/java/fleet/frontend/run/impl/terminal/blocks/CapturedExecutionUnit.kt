/*
 * Holds a snapshot of a command, its full text and state, and derives the output from an optional
 * offset into that text.
 */
package fleet.frontend.run.impl.terminal.blocks

data class CapturedExecutionUnit(
  val command: CharSequence,
  val text: CharSequence,
  val state: ExecutionUnitState,
  val commandOffset: Int?,
  private val outputOffset: Int?,
) {
  /**
   * Returns the text from outputOffset to the end, or null when there is no offset; for example,
   * text "ls\nfoo" with offset 3 gives "foo".
   */
  val output: CharSequence?
    get() = outputOffset?.let { text.subSequence(it, text.length) }
}
