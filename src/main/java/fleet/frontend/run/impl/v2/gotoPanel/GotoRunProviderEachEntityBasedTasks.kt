/*
 * Starts one project-task collection for each entity a query yields, and all of them write into a
 * single shared state map.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import com.jetbrains.rhizomedb.Entity

import fleet.api.ProjectRootId
import fleet.common.fs.SharedProjectRootEntity
import fleet.frontend.run.api.v2.internal.RunTasksResult
import fleet.kernel.rete.Query
import fleet.kernel.rete.launchOnEach

import kotlinx.coroutines.flow.MutableStateFlow

import noria.model.ActionContext

private suspend fun eachEntityBasedTasks(
  query: Query<Entity>,
  state: MutableStateFlow<Map<Entity, RunTasksResult<*>>>,
  actionContext: ActionContext,
) {
  // Each matched entity gets its own coroutine. Its scope goes to launchProjectTasks, which
  // removes the entity's entry when that coroutine's job completes.
  query.launchOnEach { entity: Entity ->
    launchProjectTasks(this, entity, state, actionContext)
  }
}

/** Keeps [state] filled with the project tasks of every project root [query] matches, while it matches. */
@Suppress("UNCHECKED_CAST")
internal suspend fun collectEntityTasks(
  query: Query<SharedProjectRootEntity>,
  state: MutableStateFlow<Map<SharedProjectRootEntity, RunTasksResult<ProjectRootId>>>,
  actionContext: ActionContext,
) {
  // The cast widens the map to Entity keys so the generic helpers can write into it. The only keys
  // written are the entities the query yields.
  eachEntityBasedTasks(query, state as MutableStateFlow<Map<Entity, RunTasksResult<*>>>, actionContext)
}
