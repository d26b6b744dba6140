/*
 * An interline bound above its line that holds a command and a height, takes focus and passes
 * events on.
 */
package fleet.frontend.run.impl.pty.view

import andel.lines.Interline
import andel.lines.LineBasedHeight

internal data class ProcessInterline(
  val command: String,
  override val height: LineBasedHeight,
) : Interline {
  override val binding: Interline.Binding
    get() = Interline.Binding.AboveLine

  override val focusable: Boolean
    get() = true

  override val propagateEvents: Boolean
    get() = true
}
