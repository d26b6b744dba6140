/*
 * Emits each project root the query matches, mapped to its run tasks, as one map. A launched child
 * coroutine fills a shared state flow, and this collector re-emits each value of that flow
 * downstream.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import fleet.api.ProjectRootId
import fleet.common.fs.SharedProjectRootEntity
import fleet.frontend.run.api.v2.internal.RunTasksResult
import fleet.kernel.rete.Query
import fleet.util.async.use
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import noria.model.ActionContext

internal suspend fun FlowCollector<Map<SharedProjectRootEntity, RunTasksResult<ProjectRootId>>>.projectTasksFlowBody(
  query: Query<SharedProjectRootEntity>,
  actionContext: ActionContext,
) {
  // Starts empty, so collectors first receive an empty map.
  val state = MutableStateFlow<Map<SharedProjectRootEntity, RunTasksResult<ProjectRootId>>>(emptyMap())
  coroutineScope {
    launch {
      // Keeps `state` filled with the tasks of every entity matched by the query
      collectEntityTasks(query, state, actionContext)
    }.use {
      // StateFlow conflates, so quick updates may merge into one emission, and this collection
      // runs until cancelled.
      state.collect { tasks ->
        emit(tasks)
      }
    }
  }
}
