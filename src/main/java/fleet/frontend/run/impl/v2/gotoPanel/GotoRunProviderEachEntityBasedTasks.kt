package fleet.frontend.run.impl.v2.gotoPanel

import com.jetbrains.rhizomedb.Entity

import fleet.frontend.run.api.v2.internal.RunTasksResult
import fleet.kernel.rete.Query
import fleet.kernel.rete.launchOnEach

import kotlinx.coroutines.flow.MutableStateFlow

import noria.model.ActionContext

private suspend fun eachEntityBasedTasks(
  query: Query,
  state: MutableStateFlow<Map<Entity, RunTasksResult<*>>>,
  actionContext: ActionContext,
) {
  // Each matched entity gets its own scope, and when that scope's job ends the entity's results
  // are removed.
  query.launchOnEach { scope, entity: Entity ->
    launchProjectTasks(scope, entity, state, actionContext)
  }
}
