package fleet.frontend.run.impl.v2.gotoPanel

import fleet.common.run.api.v2.TaskPresentation
import fleet.frontend.run.api.v2.internal.RunTaskState
import fleet.frontend.run.api.v2.internal.RunTasksResult
import fleet.frontend.run.api.v2.internal.TaskModifiersToStateMap
import fleet.kernel.plugins.PluginScope
import noria.model.Action
import noria.model.ActionPresentation

sealed interface GotoRunListItem {
  data object Separator : GotoRunListItem

  data object Header : GotoRunListItem

  /**
   * copy(state = ...) keeps the old presentation and dotActions, because copy defaults to current
   * property values; pass them again when state changes.
   */
  data class Task(
    val state: TaskModifiersToStateMap,
    // State from which the `state` was taken. Needed to invoke actions.
    val statesRef: RunTasksResult<*>,
    val pluginScope: PluginScope,
    val presentation: TaskPresentation = state.presentation,
    val dotActions: List<Action> = state.noExplicitModifiersValue.defaultDotActions(pluginScope, statesRef)
  ) : GotoRunListItem {
    val stateWithoutModifiers: RunTaskState
      get() = state.noExplicitModifiersValue
  }

  data class ActionEntry(
    val presentation: ActionPresentation,
    val action: Action,
    val beforePerform: () -> Unit = {}
  ) : GotoRunListItem {
    // beforePerform is not part of equality
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (javaClass != other?.javaClass) return false
      other as ActionEntry
      if (presentation != other.presentation) return false
      if (action != other.action) return false
      return true
    }

    // Hashes only presentation and action, matching equals, so entries that differ only in
    // beforePerform are equal and hash alike.
    override fun hashCode(): Int {
      var result = presentation.hashCode()
      result = 31 * result + action.hashCode()
      return result
    }
  }

  /**
   * Not a data class, so equality is by identity.
   */
  class ShowMore(val onClick: () -> Unit) : GotoRunListItem
}
