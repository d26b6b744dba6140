// Stand-in for the host's components (noria.ui.components): popup buttons are recorded as buttons
// that toggle their popup, whose content is recorded while it is shown.
package noria.ui.components

import androidx.compose.ui.unit.DpOffset
import fleet.compose.theme.ThemeKey
import fleet.compose.theme.components.ButtonStyle
import noria.NoriaContext
import noria.StateCell
import noria.model.Trigger
import noria.shown
import noria.ui.events.Chord

/** The context a focus target renders in. */
open class FocusTargetScope(context: NoriaContext) :
  NoriaContext(context.coroutineScope, context.locals, context.actionContext)

data class PopupPosition(val offset: DpOffset)

data class TextInputData(val text: String, val selectAll: Boolean)

fun createTextInputData(text: String = "", selectAll: Boolean = false): TextInputData = TextInputData(text, selectAll)

fun NoriaContext.iconPopupButton(
  icon: ThemeKey<String>,
  popupPosition: PopupPosition,
  style: ButtonStyle?,
  popupShownState: StateCell<Boolean>,
  popup: NoriaContext.() -> Unit,
) {
  shown("button", icon.name, onClick = { popupShownState.update { !it } }) {
    if (popupShownState.read()) shown("popup", "") { popup(this) }
  }
}

/** The chord bound to [trigger]: the stand-in renderer has no key bindings, so none. */
fun triggerToChord(trigger: Trigger): Chord? = null
