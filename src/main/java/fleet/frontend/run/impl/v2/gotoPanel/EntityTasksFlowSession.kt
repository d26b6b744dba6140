/*
 * Called with a provider session, it collects that session's task results for the given action
 * context and writes each one into the shared map under the run.json entity. A completion handler
 * such as EntityTasksFlowCompletion can later remove that entry.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import fleet.common.run.impl.v2.RunJsonConfigurationsEntity
import fleet.frontend.run.api.v2.internal.RunTasksResult
import fleet.frontend.run.impl.v2.provider.TaskProviderSessionEntity
import fleet.frontend.run.impl.v2.provider.tasksFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import noria.model.ActionContext

// Keeps the newest tasks of the run.json's session under the run.json in the shared state.
internal class EntityTasksFlowSession(
  private val actionContext: ActionContext,
  private val entity: RunJsonConfigurationsEntity,
  private val state: MutableStateFlow<Map<RunJsonConfigurationsEntity, RunTasksResult<RunJsonConfigurationsEntity>>>,
) : suspend (CoroutineScope, TaskProviderSessionEntity) -> Unit {
  /**
   * The cast below changes the result's type argument to this map's value type without checking it
   * at run time.
   */
  @Suppress("UNCHECKED_CAST")
  override suspend fun invoke(scope: CoroutineScope, session: TaskProviderSessionEntity) {
    // Each new result overwrites the entity's entry, so the map holds only the newest one. The
    // call suspends for as long as the flow keeps emitting.
    session.tasksFlow(actionContext).collectLatest { res ->
      state.update { it + (entity to res as RunTasksResult<RunJsonConfigurationsEntity>) }
    }
  }
}
