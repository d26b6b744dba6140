/*
 * Draws a task row's "⋯" button with a dot popup that lists the given context actions.
 * ContextActionsButton keeps the select-first-item flag in remembered state and invokes
 * TaskStateContentWithPopup. That class opens the popup through makeDotPopup, installs an action
 * context collector and overrides the Close context action. The Close callback writes Close's
 * popupShown value into both the shown cell and the select-first-item flag.
 * contextMenuActionToAction turns a ContextMenuAction into an Action that its aliases also
 * trigger.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import fleet.frontend.run.impl.ContextMenuAction
import fleet.frontend.run.impl.makeDotPopup
import noria.NoriaContext
import noria.StateCell
import noria.model.Action
import noria.model.PerformScope
import noria.model.buildAction
import noria.remember
import noria.ui.core.ActionContextCollector
import noria.ui.core.actionContextCollector
import noria.ui.core.overrideContextActions
import noria.ui.withModifier

private class TaskStateContentWithPopup(private val popupShownState: StateCell<Boolean>, private val contextActions: List<Action>, private val selectFirstItemState: MutableState<Boolean>) : (NoriaContext) -> Unit {
  override fun invoke(context: NoriaContext) {
    context.makeDotPopup(popupShownState) {
      // Remembered, so the popup content keeps the same collector instance when it is drawn again.
      val actionContextCollector = remember { ActionContextCollector() }
      withModifier(Modifier.actionContextCollector(actionContextCollector).overrideContextActions(
        contextMenuActionToAction(ContextMenuAction.Close,
          ContextActionCallback(popupShownState, ContextMenuAction.Close, selectFirstItemState))
      ), TaskStateContentPopupItems(contextActions, actionContextCollector, selectFirstItemState))
    }
  }
}

/** The "⋯" button of a task row, whose popup lists [contextActions]. */
@Composable
internal fun NoriaContext.ContextActionsButton(popupShownState: StateCell<Boolean>, contextActions: List<Action>, selectFirstItem: Boolean) {
  val selectFirstItemState = remember { mutableStateOf(selectFirstItem) }
  // Assigned on every call, because the remembered state is created only once from the first
  // argument and would otherwise keep that value.
  selectFirstItemState.value = selectFirstItem
  TaskStateContentWithPopup(popupShownState, contextActions, selectFirstItemState)(this)
}

/** [action] as an action performed by its aliases too, which calls [onPerform]. */
internal fun contextMenuActionToAction(action: ContextMenuAction, onPerform: (PerformScope) -> Unit): Action =
  buildAction(action.id, action.presentableName) {
    // Each alias becomes its own shortcut, so an action with two aliases gets two triggers that
    // run the same callback.
    for (trigger in action.aliases) {
      shortcut(trigger)
    }
    callback(onPerform)
  }
