/*
 * Joins the two halves of the flow inside one coroutine scope: a launched job runs the per-entity
 * handlers from EntityTasksFlowLaunch, while EntityTasksFlowCollect streams the state map they
 * share to the collector.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import fleet.common.run.impl.v2.RunJsonConfigurationsEntity
import fleet.frontend.run.api.v2.internal.RunTasksResult
import fleet.kernel.rete.Query
import fleet.util.async.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import noria.model.ActionContext

internal class EntityTasksFlowScope(
  private val query: Query<RunJsonConfigurationsEntity>,
  private val state: MutableStateFlow<Map<RunJsonConfigurationsEntity, RunTasksResult<RunJsonConfigurationsEntity>>>,
  private val actionContext: ActionContext,
  private val collector: FlowCollector<Map<RunJsonConfigurationsEntity, RunTasksResult<RunJsonConfigurationsEntity>>>,
) :  suspend (CoroutineScope) -> Unit{
  /**
   * Launching before collecting lets handlers start while the first, empty map is emitted;
   * collecting ends only by cancellation, which also reaches the launched child job through the
   * shared scope.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    // Per-entity workers run in the launched job while the accumulated state is forwarded downstream.
    scope.launch(block = EntityTasksFlowLaunch(query, state, actionContext)).use(EntityTasksFlowCollect(collector, state))
  }
}
