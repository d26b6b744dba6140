/*
 * Handles a click on a run gutter button by deciding, from the held keyboard keys, whether to
 * launch a task at once, defer the launch, or open the task popup. The first click also switches
 * on task collection. Modifier kinds are chosen through their renderers' keyboard keys. If tasks
 * are not collected yet, the chosen set is stored and launched later. If a direct launch fails,
 * the popup opens for the same set.
 */
package fleet.frontend.run.impl.v2.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.input.pointer.isAltPressed
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import fleet.compose.theme.components.modifiers.ClickHandlerScope
import fleet.frontend.run.api.v2.internal.GutterModifierRenderer
import fleet.frontend.run.api.v2.internal.GutterTask
import fleet.kernel.plugins.PluginScope
import fleet.protocol.run.v2.TaskModifierKind
import noria.StateCell
import noria.windowManagement.api.ModifierKey

internal class RunGutterClickHandler(
  val startTaskCollectionState: MutableState<Boolean>,
  val modifierRenderers: Map<TaskModifierKind, GutterModifierRenderer>,
  val tasksState: MutableState<List<GutterTask>?>,
  val delayedLaunchSingleTaskForModifiersState: MutableState<Set<TaskModifierKind>?>,
  val pluginScope: PluginScope,
  val showPopupForModifiersState: StateCell<Set<TaskModifierKind>?>,
  /** A run.json entry's button: a plain click launches its task, as Shift does. */
  val launchOnClick: Boolean = false) :
  Function2<ClickHandlerScope, PointerInputChange, Unit> {

  override fun invoke(scope: ClickHandlerScope, event: PointerInputChange) {
    startTaskCollectionState.value = true
    // Kinds whose renderer has a held key; renderers without a key never match. Example: with Alt
    // held and kind K's renderer bound to Alt, the set is {K}.
    val clickSelectedModifiers =
      modifierRenderers
        .asSequence()
        .filter { (_, value) ->
          val keyboardModifier = value.keyboardModifier
          if (keyboardModifier == null) {
            return@filter false
          }
          scope.keyboardModifiers.isPressed(keyboardModifier.first)
        }
        .map { it.key }
        .toSet()
    // A plain click, with no kind chosen, no Shift and no launchOnClick, opens the popup with an
    // empty set. Shift alone with no Shift-bound kind instead tries a launch with an empty set.
    if (clickSelectedModifiers.isEmpty() &&
        !scope.keyboardModifiers.isShiftPressed && !launchOnClick) {
      showPopupForModifiersState.update { clickSelectedModifiers }
    } else if (tasksState.value == null) {
      // Tasks are not collected yet; launch once they arrive
      delayedLaunchSingleTaskForModifiersState.value = clickSelectedModifiers
    } else if (!(tasksState.value!!.tryLaunchSingleTask(clickSelectedModifiers, pluginScope))) {
      // If the tasks cannot be launched as a single task for these kinds, the popup lists them
      // instead.
      showPopupForModifiersState.update { clickSelectedModifiers }
    }
  }
}

/** Whether [key] is held. */
internal fun PointerKeyboardModifiers.isPressed(key: ModifierKey): Boolean = when (key) {
  // With no else branch, a new ModifierKey needs its own branch here.
  ModifierKey.Shift -> isShiftPressed
  ModifierKey.Control -> isCtrlPressed
  ModifierKey.Alt -> isAltPressed
  ModifierKey.Meta -> isMetaPressed
}
