/*
 * Starts a handler for each entity the query yields, and all of these handlers write into the same
 * state map and use the same action context.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import fleet.common.run.impl.v2.RunJsonConfigurationsEntity
import fleet.frontend.run.api.v2.internal.RunTasksResult
import fleet.kernel.rete.Query
import fleet.kernel.rete.launchOnEach
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import noria.model.ActionContext

internal class EntityTasksFlowLaunch(
  private val query: Query<RunJsonConfigurationsEntity>,
  private val state: MutableStateFlow<Map<RunJsonConfigurationsEntity, RunTasksResult<RunJsonConfigurationsEntity>>>,
  private val actionContext: ActionContext,
) : suspend (CoroutineScope) -> Unit{
  override suspend fun invoke(scope: CoroutineScope) {
    // One handler instance serves every entity; it keeps no per-entity fields, and the entity
    // arrives as an argument on each call.
    query.launchOnEach(EntityTasksFlowEntityHandler(state, actionContext))
  }
}
