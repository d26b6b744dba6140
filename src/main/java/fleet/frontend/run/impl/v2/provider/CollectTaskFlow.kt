/*
 * Watches the task's collector flow and, for each collector it emits, runs CollectTaskResults to
 * gather that collector's results for taskId into the shared state.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.RunContextDomain
import fleet.common.run.api.v2.TaskIdentifier
import fleet.util.openmap.SerializableOpenMap
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import noria.model.ActionContext

internal class CollectTaskFlow(
  val task: ProvidedRunTaskEntity,
  val runTasksContext: Map<TaskIdentifier, SerializableOpenMap<RunContextDomain>>,
  val taskId: TaskIdentifier,
  val actionContext: ActionContext?,
  val taskResultsState: MutableStateFlow<PersistentMap<TaskIdentifier, SingleTaskResult>>,
) {
  suspend operator fun invoke() {
    // With collectLatest, a newly emitted collector cancels the previous collector's collection,
    // so its stale results stop being stored.
    task.collector.collectLatest(CollectTaskResults(runTasksContext, taskId, actionContext, taskResultsState)::invoke)
  }
}
