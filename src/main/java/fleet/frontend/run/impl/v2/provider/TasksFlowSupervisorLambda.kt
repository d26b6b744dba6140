/*
 * Runs the session's task collection inside a supervisor scope and gives it a fresh job map on
 * every invocation.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.RunContextDomain
import fleet.common.run.api.v2.TaskIdentifier
import fleet.util.async.withSupervisor
import fleet.util.openmap.SerializableOpenMap
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import noria.model.ActionContext

internal class TasksFlowSupervisorLambda(
  private val session: TaskProviderSessionEntity,
  private val taskResultsState: MutableStateFlow<PersistentMap<TaskIdentifier, SingleTaskResult>>,
  private val runTasksContext: MutableMap<TaskIdentifier, SerializableOpenMap<RunContextDomain>>,
  private val actionContext: ActionContext?,
) {
  suspend operator fun invoke() {
    // The job map is local, so each invocation tracks only the jobs it launched; the emitter
    // requires a task id to be absent before adding it.
    val taskJobs = mutableMapOf<TaskIdentifier, Job>()

    withSupervisor { supervisorScope ->
      TasksFlowCollectorLambda(
        session,
        taskJobs,
        taskResultsState,
        runTasksContext,
        actionContext
      ).invoke(supervisorScope)
    }
  }
}
