/*
 * Collects project tasks for one project root entity and ties that entity's entry in the shared
 * map to the lifetime of the coroutine.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import com.jetbrains.rhizomedb.Entity

import fleet.common.fs.SharedProjectRootEntity
import fleet.frontend.run.api.v2.TaskProviderContext
import fleet.frontend.run.api.v2.TaskProviderEntity
import fleet.frontend.run.api.v2.internal.RunTasksResult
import fleet.frontend.run.impl.v2.provider.TaskProviderSessionEntity
import fleet.frontend.run.impl.v2.provider.withTaskProviderSession
import fleet.kernel.rete.each

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.flow.MutableStateFlow

import noria.model.ActionContext

internal suspend fun launchProjectTasks(
  scope: CoroutineScope,
  entity: Entity,
  state: MutableStateFlow<Map<Entity, RunTasksResult<*>>>,
  actionContext: ActionContext,
) {
  // The handler is registered before the session opens. This way the entry is removed however the
  // job ends, including on cancellation or failure.
  scope.coroutineContext.job.invokeOnCompletion(removeEntityOnCompletion(state, entity))
  // The cast requires entity to be a SharedProjectRootEntity and throws ClassCastException for any
  // other entity. The session spans every task provider entity in project context for that root's
  // id.
  withTaskProviderSession(TaskProviderEntity.each(), TaskProviderContext.PROJECT, (entity as SharedProjectRootEntity).id) { session: TaskProviderSessionEntity ->
    collectSessionTasks(session, actionContext, entity, state)
  }
}
