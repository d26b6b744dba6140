/*
 * Keeps a popup's content in one state cell: setRenderer stores a renderer wrapped in a modifier,
 * and hide clears the cell to null.
 */
package fleet.frontend.run.api.pty

import androidx.compose.ui.Modifier

import kotlin.jvm.JvmInline

import noria.NoriaContext
import noria.StateCell
import noria.set
import noria.ui.withModifier

@JvmInline
public value class PtyMarkupOnClickPopup(val state: StateCell<(NoriaContext.() -> Unit)?>) {
  /**
   * By default the modifier gives the popup background, a border and padding.
   */
  public fun setRenderer(modifier: NoriaContext.() -> Modifier = { paddedPtyPopupModifier() }, renderer: NoriaContext.() -> Unit): Unit {
    state.set {
      withModifier(modifier()) {
        renderer()
      }
    }
  }

  public fun hide(): Unit {
    state.set(null)
  }
}
