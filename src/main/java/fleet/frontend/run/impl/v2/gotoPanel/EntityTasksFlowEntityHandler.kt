/*
 * Runs once per entity the query yields: it hooks a completion handler onto that entity's job,
 * then opens a task provider session for the entity with the run.json provider, and both receive
 * the shared state map.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import fleet.common.run.impl.v2.RunJsonConfigurationsEntity
import fleet.frontend.run.api.v2.internal.RunTasksResult
import fleet.frontend.run.impl.v2.provider.runJsonContext
import fleet.frontend.run.impl.v2.provider.withTaskProviderSession
import fleet.kernel.rete.queryNotNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.job
import noria.model.ActionContext

internal class EntityTasksFlowEntityHandler(
  private val state: MutableStateFlow<Map<RunJsonConfigurationsEntity, RunTasksResult<RunJsonConfigurationsEntity>>>,
  private val actionContext: ActionContext,
) : suspend (CoroutineScope, RunJsonConfigurationsEntity) -> Unit{
  override suspend fun invoke(scope: CoroutineScope, entity: RunJsonConfigurationsEntity) {
    with(scope){
      // This is registered before the session starts, so the handler is attached even if opening
      // the session throws or the job is cancelled midway.
      coroutineContext.job.invokeOnCompletion(EntityTasksFlowCompletion(state, entity))
      withTaskProviderSession(queryNotNull(UserTasksProviderLookup), runJsonContext, entity, EntityTasksFlowSession(actionContext, entity, state))
    }
  }
}
