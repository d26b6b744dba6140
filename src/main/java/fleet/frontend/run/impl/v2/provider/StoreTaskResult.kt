/*
 * Records a task's latest result in the shared map, replacing any earlier result for the same
 * taskId.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.TaskIdentifier
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

internal class StoreTaskResult(
  val taskResultsState: MutableStateFlow<PersistentMap<TaskIdentifier, SingleTaskResult>>,
  val taskId: TaskIdentifier,
) {
  suspend operator fun invoke(latest: SingleTaskResult) {
    // update retries the lambda on a concurrent change, so results from other tasks are not lost.
    taskResultsState.update {
      it.put(taskId, latest)
    }
  }
}
