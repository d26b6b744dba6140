/*
 * Makes performing a context menu action copy that action's popupShown value into both the popup's
 * shown flag and the select-first-item flag.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import androidx.compose.runtime.MutableState
import fleet.frontend.run.impl.ContextMenuAction
import noria.StateCell
import noria.model.PerformScope

internal class ContextActionCallback(private val popupShownState: StateCell<Boolean>, private val action: ContextMenuAction, private val selectFirstItemState: MutableState<Boolean>) : (PerformScope) -> Unit {
  override fun invoke(callback: PerformScope) {
    popupShownState.update { action.popupShown }
    selectFirstItemState.value = action.popupShown
  }
}
