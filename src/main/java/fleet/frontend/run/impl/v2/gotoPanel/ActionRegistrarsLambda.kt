/*
 * Collects the action registrars for a task row in the goto run list, but only while that row is
 * selected. Each explicit modifier the task could take is looked up as a runner entity by its
 * kind, and that entity's registrar is kept.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import com.jetbrains.rhizomedb.entity
import fleet.frontend.run.api.v2.internal.RunTasksResult
import fleet.frontend.run.api.v2.internal.TaskModifierRunnerEntity
import fleet.frontend.run.api.v2.internal.TaskModifiersToStateMap
import kotlin.jvm.internal.Lambda
import noria.NoriaContext
import noria.model.ActionRegistrar
import noria.ui.components.list.ListItemOpts

@OptIn(ExperimentalFleetRunApi::class)
internal class ActionRegistrarsLambda(
  private val opts: ListItemOpts,
  private val item: GotoRunListItem.Task,
) : Lambda<List<(ActionRegistrar, TaskModifiersToStateMap, RunTasksResult<*>) -> Unit>>(1),
    (NoriaContext) -> List<(ActionRegistrar, TaskModifiersToStateMap, RunTasksResult<*>) -> Unit> {
  override fun invoke(context: NoriaContext): List<(ActionRegistrar, TaskModifiersToStateMap, RunTasksResult<*>) -> Unit> =
    if (opts.isSelected) {
      // Modifiers with no runner entity, or whose entity has no registrar, are dropped by
      // mapNotNull.
      item.state.allPossibleExplicitModifiers.mapNotNull { entity(TaskModifierRunnerEntity.kindAttr, it)?.gotoRunActionsRegistrar }
    }
    else emptyList()
}
