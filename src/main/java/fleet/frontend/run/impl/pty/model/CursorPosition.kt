/*
 * Value type pairing a Long offset with a Float column, compared structurally.
 */
package fleet.frontend.run.impl.pty.model

data class CursorPosition(
  val offset: Long,
  val vCol: Float,
)
