/*
 * Wraps CollectTaskFlow in a withEntities block on the task entity, so the task's results are
 * collected inside that block; CatchingTaskEntity calls it and discards any failure.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.RunContextDomain
import fleet.common.run.api.v2.TaskIdentifier
import fleet.kernel.withEntities
import fleet.util.openmap.SerializableOpenMap
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.flow.MutableStateFlow
import noria.model.ActionContext

internal class ObserveTaskEntity(
  val task: ProvidedRunTaskEntity,
  val runTasksContext: Map<TaskIdentifier, SerializableOpenMap<RunContextDomain>>,
  val taskId: TaskIdentifier,
  val actionContext: ActionContext?,
  val taskResultsState: MutableStateFlow<PersistentMap<TaskIdentifier, SingleTaskResult>>,
) {
  suspend operator fun invoke() {
    withEntities(task) {
      // Arguments pass through unchanged, and all collection work happens in CollectTaskFlow.
      CollectTaskFlow(task, runTasksContext, taskId, actionContext, taskResultsState)()
    }
  }
}
