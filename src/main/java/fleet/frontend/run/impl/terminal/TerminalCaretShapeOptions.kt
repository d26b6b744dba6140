/*
 * Lists the caret shape choices: each CaretRenderers entry name, followed by one extra option
 * deferring to the editor.
 */
package fleet.frontend.run.impl.terminal

import noria.ui.components.editor.CaretRenderers

internal object TerminalCaretShapeOptions : () -> List<String> {
  override fun invoke(): List<String> {
    return CaretRenderers.entries.map { renderer -> renderer.name }.toList() + "Same as in the editor"
  }
}
