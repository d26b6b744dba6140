package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.RunContextDomain
import fleet.common.run.api.v2.TaskIdentifier
import fleet.frontend.run.api.v2.internal.RunTasksResult
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import fleet.util.openmap.SerializableOpenMap
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch
import noria.model.ActionContext

internal class TasksFlowCoroutine(
  private val session: TaskProviderSessionEntity,
  private val channelFlow: ProducerScope<RunTasksResult<*>>,
  private val runTasksContext: Map<TaskIdentifier, SerializableOpenMap<RunContextDomain>>,
  private val actionContext: ActionContext,
) {
  /**
   * Both jobs run in the given scope alongside the collection below, which suspends until the
   * combined flow ends.
   */
  suspend fun run(scope: CoroutineScope) {
    scope.launch {
      tasksFlowJob1(session, channelFlow)
    }

    // Starts empty, so the first combined value sends a result with no tasks.
    val taskResultsState = MutableStateFlow<PersistentMap<TaskIdentifier, SingleTaskResult>>(persistentMapOf())

    scope.launch {
      tasksFlowJob2(session, taskResultsState, runTasksContext, actionContext)
    }

    // conflate lets a slow send skip intermediate combinations and deliver only the latest.
    val dependenciesFlow = query(TaskDependenciesLambda(session)).asValuesFlow().combine(taskResultsState, tasksFlowCombiner()).conflate()
    dependenciesFlow.collect(TasksFlowCollector(channelFlow, session))
  }
}
