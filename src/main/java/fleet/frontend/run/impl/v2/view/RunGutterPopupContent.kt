/*
 * Renders the popup of a run gutter button from the collected tasks and the modifier set the popup
 * is open for. The content function wraps the popup in a runtime scope. The popup reads both
 * states and shows a loading or empty row until there are tasks. Otherwise it builds one menu
 * whose items close the popup and launch their action in the plugin scope.
 */
package fleet.frontend.run.impl.v2.view

import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import fleet.compose.theme.components.Menu
import fleet.compose.theme.components.MenuItem
import fleet.frontend.LocalPluginScope
import fleet.frontend.run.api.v2.internal.RunGutterElement
import fleet.frontend.run.api.v2.internal.RunTaskState
import kotlinx.coroutines.launch
import fleet.frontend.run.api.v2.internal.GutterModifierRenderer
import fleet.frontend.run.api.v2.internal.GutterTask
import fleet.protocol.run.v2.TaskModifierKind
import noria.NoriaContext
import noria.StateCell
import noria.impl.RTenterScope
import noria.impl.RTexitScope

internal class RunGutterPopupContent(
  val tasksState: MutableState<List<GutterTask>?>,
  val modifierRenderers: Map<TaskModifierKind, GutterModifierRenderer>,
  val showPopupForModifiersState: StateCell<Set<TaskModifierKind>?>) : Function1<NoriaContext, Unit> {

  override fun invoke(context: NoriaContext): Unit {
    // The popup's calls sit between this enter and the exit below, so the two calls must stay
    // paired.
    context.RTenterScope(547)
    context.RunGutterPopup(
      tasksState,
      modifierRenderers,
      showPopupForModifiersState,
    )
    context.RTexitScope()
  }
}

/**
 * The popup of a gutter run button: the tasks of [tasksState] for the modifiers the popup is shown
 * for, each under its title for them (a group as its actions); picking one closes the popup and
 * launches it. While the tasks are collected, and when there are none, it says so.
 */
@Composable
internal fun NoriaContext.RunGutterPopup(
  tasksState: MutableState<List<GutterTask>?>,
  modifierRenderers: Map<TaskModifierKind, GutterModifierRenderer>,
  showPopupForModifiersState: StateCell<Set<TaskModifierKind>?>,
) {
  val tasks = tasksState.value
  val modifiers = showPopupForModifiersState.current.orEmpty()
  // A modifier renderer applies only when exactly one kind is set; for an empty set or two kinds,
  // a default renderer builds the titles.
  val renderer = modifiers.singleOrNull()?.let { modifierRenderers[it] } ?: GutterModifierRenderer()
  when {
    tasks == null -> Row { RunGutterPopupLoading() }
    tasks.isEmpty() -> Row { RunGutterPopupNoConfigs() }
    else -> {
      val pluginScope = LocalPluginScope.current
      Menu(tasks.flatMap { task ->
        val title = renderer.titleBuilder(task.task.presentation.title)
        // Only a Succeed state for these modifiers gives an element; any other state, or none,
        // leaves a single disabled item with the bare title.
        val element = (task.task[modifiers] as? RunTaskState.Succeed)?.let { task.customized(it) }
        val actions = when (element) {
          is RunGutterElement.Action -> listOf(element)
          is RunGutterElement.Group -> element.actions
          null -> return@flatMap listOf(MenuItem(title, enabled = false) {})
        }
        actions.map { action ->
          MenuItem(action.nameCustomizer(title, modifiers), enabled = element.enabled && action.enabled) {
            // The popup is closed before the launch starts.
            showPopupForModifiersState.update { null }
            // If the action's task has no state for these modifiers, the launched coroutine ends
            // without running anything.
            pluginScope.launch { runGutterMenuItemAction(action, action.task.task[modifiers] ?: return@launch) }
          }
        }
      })
    }
  }
}
