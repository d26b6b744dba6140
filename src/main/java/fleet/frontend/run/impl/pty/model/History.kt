/*
 * Mutable counters and last-line state, defaulting to zero or false.
 */
package fleet.frontend.run.impl.pty.model

internal data class History(
  var textLinesCount: Int = 0,
  var ptyLinesCount: Int = 0,
  var lastTextLineLength: Long = 0,
  var lastTextLineIsWrapped: Boolean = false,
)
