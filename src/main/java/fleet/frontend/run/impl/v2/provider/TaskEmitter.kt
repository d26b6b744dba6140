package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.RunContextDomain
import fleet.common.run.api.v2.TaskIdentifier
import fleet.kernel.rete.Token
import fleet.util.openmap.SerializableOpenMap
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import noria.model.ActionContext

/**
 * Starts a job for each added task token and, on retraction, cancels that job and waits for it
 * before removing the task's result.
 */
internal class TaskEmitter(
  private val taskJobs: MutableMap<TaskIdentifier, Job>,
  private val supervisorScope: CoroutineScope,
  private val taskResultsState: MutableStateFlow<PersistentMap<TaskIdentifier, SingleTaskResult>>,
  private val runTasksContext: MutableMap<TaskIdentifier, SerializableOpenMap<RunContextDomain>>,
  private val actionContext: ActionContext?,
) : FlowCollector<Token<Pair<TaskIdentifier, ProvidedRunTaskEntity>>> {
  override suspend fun emit(value: Token<Pair<TaskIdentifier, ProvidedRunTaskEntity>>) {
    val (taskIdentifier, entity) = value.value

    if (value.added) {
      // An identifier must be retracted before it is added again; a second add while its job is
      // still recorded fails here.
      require(!taskJobs.containsKey(taskIdentifier)) { "Collection for $taskIdentifier is already running" }

      // The job is recorded so that a later retraction can find it and cancel it.
      taskJobs[taskIdentifier] = supervisorScope.launch {
        runProvidedTask(
          entity,
          runTasksContext,
          taskIdentifier,
          actionContext,
          taskResultsState
        )
      }
    }
    else {
      // Cancel the running task and wait for it to end before dropping its result
      taskJobs.remove(taskIdentifier)?.cancelAndJoin()

      // If the identifier was never added, the removal is a no-op and no job is waited on.
      taskResultsState.update {
        it.remove(taskIdentifier)
      }
    }
  }
}
