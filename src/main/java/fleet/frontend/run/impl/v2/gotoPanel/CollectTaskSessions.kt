/*
 * Streams one provider session's task results into a shared map under its entity, replacing that
 * entry with each new result.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import com.jetbrains.rhizomedb.Entity
import fleet.frontend.run.api.v2.internal.RunTasksResult
import fleet.frontend.run.impl.v2.provider.TaskProviderSessionEntity
import fleet.frontend.run.impl.v2.provider.tasksFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import noria.model.ActionContext

private suspend fun collectTaskSessions(session: TaskProviderSessionEntity, actionContext: ActionContext, entity: Entity, state: MutableStateFlow<Map<Entity, RunTasksResult<*>>>) {
  session.tasksFlow(actionContext, emptyMap()).collectLatest { res ->
    while (true) {
      val oldValue = state.value
      val newValue = oldValue + mapOf(entity to res)
      // Retries when another writer changed the map after the read, so entries written for other
      // entities are kept.
      if (state.compareAndSet(oldValue, newValue)) {
        break
      }
    }
  }
}
