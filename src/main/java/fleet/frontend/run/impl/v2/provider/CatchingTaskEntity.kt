package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.RunContextDomain
import fleet.common.run.api.v2.TaskIdentifier
import fleet.util.async.catching
import fleet.util.openmap.SerializableOpenMap
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.flow.MutableStateFlow
import noria.model.ActionContext

internal class CatchingTaskEntity(
  private val task: ProvidedRunTaskEntity,
  private val runTasksContext: Map<TaskIdentifier, SerializableOpenMap<RunContextDomain>>,
  private val taskId: TaskIdentifier,
  private val actionContext: ActionContext?,
  private val taskResultsState: MutableStateFlow<PersistentMap<TaskIdentifier, SingleTaskResult>>,
) {
  /**
   * Keeps a failure local to this task. Other tasks writing to the same taskResultsState keep
   * updating, and this task's last stored result stays.
   */
  suspend operator fun invoke() {
    // The resulting Result is ignored, so a failing task does not propagate
    catching {
      ObserveTaskEntity(task, runTasksContext, taskId, actionContext, taskResultsState)()
    }
  }
}

/** Collects the results of one provided task into [taskResultsState]; a failure stays local to it. */
internal suspend fun runProvidedTask(
  task: ProvidedRunTaskEntity,
  runTasksContext: Map<TaskIdentifier, SerializableOpenMap<RunContextDomain>>,
  taskId: TaskIdentifier,
  actionContext: ActionContext?,
  taskResultsState: MutableStateFlow<PersistentMap<TaskIdentifier, SingleTaskResult>>,
) {
  CatchingTaskEntity(task, runTasksContext, taskId, actionContext, taskResultsState)()
}
