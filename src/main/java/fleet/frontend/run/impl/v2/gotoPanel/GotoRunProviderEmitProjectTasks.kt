/*
 * Forwards the shared project-task map to a flow collector, emitting its current value and then
 * later changes.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import fleet.api.ProjectRootId
import fleet.common.fs.SharedProjectRootEntity
import fleet.frontend.run.api.v2.internal.RunTasksResult

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll

suspend fun FlowCollector<Map<SharedProjectRootEntity, RunTasksResult<ProjectRootId>>>.emitProjectTasks(
  state: MutableStateFlow<Map<SharedProjectRootEntity, RunTasksResult<ProjectRootId>>>,
) {
  // A StateFlow never completes, so this call returns only through cancellation of the caller's
  // flow.
  emitAll(state)
}
