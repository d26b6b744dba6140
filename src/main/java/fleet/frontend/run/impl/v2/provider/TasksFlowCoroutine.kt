/*
 * Runs the task flow of one provider session. A child coroutine sends an empty result once all
 * providers have started and none provided a task. A second child keeps a state flow of per-task
 * results up to date. The calling coroutine combines that state flow with a live query of task
 * dependencies and hands each combined pair to TasksFlowCollector, which sends results to the
 * producer scope. The state flow is the only state shared between the launched coroutine and the
 * combining flow.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.RunContextDomain
import fleet.common.run.api.v2.TaskIdentifier
import fleet.frontend.run.api.v2.internal.RunTasksResult
import fleet.kernel.rete.asValuesFlow
import kotlinx.coroutines.flow.first
import fleet.kernel.rete.query
import com.jetbrains.rhizomedb.entities
import fleet.frontend.run.api.v2.TaskProviderContext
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
  private val producerScope: ProducerScope<RunTasksResult<*>>,
  private val runTasksContext: Map<TaskIdentifier, SerializableOpenMap<RunContextDomain>>,
  private val actionContext: ActionContext?,
) {
  /**
   * The two launched jobs are children of scope, while run itself suspends in collect for as long
   * as the combined flow is active.
   */
  suspend fun run(scope: CoroutineScope) {
    scope.launch {
      sendEmptyResultIfNoTasks(session, producerScope)
    }

    // Written by maintainTaskResults and read by the combine below; it starts as an empty map.
    val taskResultsState = MutableStateFlow<PersistentMap<TaskIdentifier, SingleTaskResult>>(persistentMapOf())

    scope.launch {
      maintainTaskResults(session, taskResultsState, runTasksContext, actionContext)
    }

    // The query recomputes TaskDependenciesLambda whenever the session's lifetimes change.
    // conflate lets a slow collector skip intermediate pairs and see only the latest one, and each
    // emitted result is built from the whole dependency and result maps.
    val dependenciesFlow = query(TaskDependenciesLambda(session)).asValuesFlow().combine(taskResultsState, tasksFlowCombiner()).conflate()
    dependenciesFlow.collect(TasksFlowCollector(producerScope, session))
  }
}

/** Once every provider has started, sends an empty result if none of them provided a task. */
internal suspend fun sendEmptyResultIfNoTasks(session: TaskProviderSessionEntity, producerScope: ProducerScope<RunTasksResult<*>>) {
  // Suspends until allProvidersStarted is true; earlier false values are ignored.
  query { session.allProvidersStarted }.asValuesFlow().first { it }
  // Holds when no ProvidedRunTaskEntity points to any lifetime of the session. With zero
  // lifetimes, all returns true, so the empty result is still sent.
  if (session.lifetimes.all { entities(ProvidedRunTaskEntity.providerLifetimeAttr, it).isEmpty() }) {
    @Suppress("UNCHECKED_CAST")
    producerScope.send(RunTasksResult(persistentMapOf(), session.context as TaskProviderContext<Any>, session.providerContextValue))
  }
}

/** Keeps the result of every task of the session in [taskResultsState]. */
internal suspend fun maintainTaskResults(
  session: TaskProviderSessionEntity,
  taskResultsState: MutableStateFlow<PersistentMap<TaskIdentifier, SingleTaskResult>>,
  runTasksContext: Map<TaskIdentifier, SerializableOpenMap<RunContextDomain>>,
  actionContext: ActionContext?,
) {
  // runTasksContext is passed as a fresh mutable copy, so changes made through it do not reach the
  // caller's map.
  TasksFlowSupervisorLambda(session, taskResultsState, runTasksContext.toMutableMap(), actionContext)()
}

/** Pairs the session's task dependencies with the task results. */
internal fun tasksFlowCombiner(): suspend (Map<TaskIdentifier, LifetimeDependencies>, PersistentMap<TaskIdentifier, SingleTaskResult>) -> Pair<Map<TaskIdentifier, LifetimeDependencies>, PersistentMap<TaskIdentifier, SingleTaskResult>> =
  { dependencies, results -> TaskMapCombiner()(dependencies, results) }
