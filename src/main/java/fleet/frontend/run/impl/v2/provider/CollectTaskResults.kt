/*
 * Runs one collector function with the task's stored context and the action context, then writes
 * each result it yields into the shared results map under taskId.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.RunContextDomain
import fleet.common.run.api.v2.TaskIdentifier
import fleet.util.openmap.SerializableOpenMap
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import noria.model.ActionContext

internal class CollectTaskResults(
  val runTasksContext: Map<TaskIdentifier, SerializableOpenMap<RunContextDomain>>,
  val taskId: TaskIdentifier,
  val actionContext: ActionContext?,
  val taskResultsState: MutableStateFlow<PersistentMap<TaskIdentifier, SingleTaskResult>>,
) {
  suspend operator fun invoke(collector: (SerializableOpenMap<RunContextDomain>, ActionContext?) -> Flow<SingleTaskResult>) {
    // A task with no entry in runTasksContext gets an empty map instead of failing.
    val map = runTasksContext[taskId] ?: SerializableOpenMap.empty()
    val flow = collector(map, actionContext)
    // collectLatest cancels a StoreTaskResult call that is still running when a newer result
    // arrives.
    flow.collectLatest(StoreTaskResult(taskResultsState, taskId)::invoke)
  }
}
