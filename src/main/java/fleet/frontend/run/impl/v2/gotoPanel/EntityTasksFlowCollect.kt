/*
 * Forwards the shared state map to the downstream collector, which is the long-running half of the
 * scope set up in EntityTasksFlowScope.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import fleet.common.run.impl.v2.RunJsonConfigurationsEntity
import fleet.frontend.run.api.v2.internal.RunTasksResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll

internal class EntityTasksFlowCollect(
  private val collector: FlowCollector<Map<RunJsonConfigurationsEntity, RunTasksResult<RunJsonConfigurationsEntity>>>,
  private val state: MutableStateFlow<Map<RunJsonConfigurationsEntity, RunTasksResult<RunJsonConfigurationsEntity>>>,
) : suspend (CoroutineScope, Job) -> Unit{
  override suspend fun invoke(scope: CoroutineScope, job: Job) {
    // A StateFlow never completes, so this suspends until cancelled; the current map is emitted
    // first, and equal consecutive maps are skipped.
    collector.emitAll(state)
  }
}
