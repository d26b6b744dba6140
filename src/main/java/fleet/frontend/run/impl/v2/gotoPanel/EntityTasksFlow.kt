/*
 * Streams per-entity task results: a state map that starts empty is shared by a child scope, which
 * launches work for each entity the query yields, and by a forwarding step that pushes every
 * change to the downstream collector until cancelled.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import fleet.common.run.impl.v2.RunJsonConfigurationsEntity
import fleet.frontend.run.api.v2.internal.RunTasksResult
import fleet.kernel.rete.Query
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import noria.model.ActionContext

internal class EntityTasksFlow(
  private val query: Query<RunJsonConfigurationsEntity>,
  private val actionContext: ActionContext,
) : suspend (FlowCollector<Map<RunJsonConfigurationsEntity, RunTasksResult<RunJsonConfigurationsEntity>>>) -> Unit {
  override suspend fun invoke(collector: FlowCollector<Map<RunJsonConfigurationsEntity, RunTasksResult<RunJsonConfigurationsEntity>>>) {
    // A new map is made for each collection, so separate collectors never share results.
    val state = MutableStateFlow<Map<RunJsonConfigurationsEntity, RunTasksResult<RunJsonConfigurationsEntity>>>(emptyMap())

    coroutineScope(EntityTasksFlowScope(query, state, actionContext, collector))
  }

}
