/*
 * Streams a task provider session's results into a shared state map under one entity key, so that
 * each emission replaces that entity's previous entry.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import com.jetbrains.rhizomedb.Entity

import fleet.frontend.run.api.v2.internal.RunTasksResult
import fleet.frontend.run.impl.v2.provider.TaskProviderSessionEntity
import fleet.frontend.run.impl.v2.provider.tasksFlow

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest

import noria.model.ActionContext

internal suspend fun collectSessionTasks(
  session: TaskProviderSessionEntity,
  actionContext: ActionContext,
  entity: Entity,
  state: MutableStateFlow<Map<Entity, RunTasksResult<*>>>,
) {
  // With collectLatest, a newer result cancels any store of an older one that is still running.
  session.tasksFlow(
    actionContext,
    emptyMap()
  ).collectLatest { res ->
    collectProjectTaskResult(state, entity, res)
  }
}
