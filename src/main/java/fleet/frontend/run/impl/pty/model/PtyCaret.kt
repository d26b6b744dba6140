/*
 * Immutable caret state combining position with visibility, blinking and an optional shape.
 */
package fleet.frontend.run.impl.pty.model

import fleet.api.exec.CursorShape

data class PtyCaret(
  val offset: Long,
  val vCol: Float,
  val isCursorVisible: Boolean,
  val isCursorBlinking: Boolean,
  val cursorShape: CursorShape?,
) {
  companion object {
    /**
     * Starts at offset zero, visible and blinking, with no shape set.
     */
    val Default = PtyCaret(0L,
                           0f,
                           true,
                           true,
                           null)
  }
}
