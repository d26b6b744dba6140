/*
 * Builds a task row's context actions by calling every collected registrar with the given action
 * registrar, the row's task state and its run task results.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import fleet.frontend.run.api.v2.internal.RunTasksResult
import fleet.frontend.run.api.v2.internal.TaskModifiersToStateMap
import kotlin.jvm.internal.Lambda
import noria.model.ActionRegistrar

internal class ListItemActionsLambda(
  private val actionRegistrars: List<(ActionRegistrar, TaskModifiersToStateMap, RunTasksResult<*>) -> Unit>,
  private val item: GotoRunListItem.Task,
) : Lambda<Unit>(1), (ActionRegistrar) -> Unit {
  override fun invoke(buildActions: ActionRegistrar) {
    actionRegistrars.forEach { actionRegistrar -> actionRegistrar(buildActions, item.state, item.statesRef) }
  }
}
