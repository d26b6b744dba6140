/*
 * Turns each pair of dependency map and task results into one RunTasksResult and sends it to the
 * producer scope. Tasks are sorted with TopSortComparator, and tasks without a result are dropped.
 * Each remaining task is added to a persistent map one by one. A task whose state for the empty
 * modifier set is Succeed is replaced when a dependency has no entry yet (Error with
 * NotYetComputed) or has ended in any non-succeeded state (DependencyFailed).
 */
package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.TaskIdentifier
import fleet.common.run.impl.v2.InternalTaskError
import fleet.common.run.impl.v2.asError
import fleet.frontend.run.api.v2.TaskProviderContext
import fleet.frontend.run.api.v2.internal.RunTaskState
import fleet.frontend.run.api.v2.internal.RunTasksResult
import fleet.frontend.run.api.v2.internal.TaskModifiersToStateMap
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

internal class TasksFlowCollector(
  private val producerScope: ProducerScope<RunTasksResult<*>>,
  private val session: TaskProviderSessionEntity,
) : FlowCollector<Pair<Map<TaskIdentifier, LifetimeDependencies>, PersistentMap<TaskIdentifier, SingleTaskResult>>> {
  /**
   * Tasks are folded in the topological order of their lifetime, so a dependency is in the
   * accumulated map before the task that needs it.
   */
  override suspend fun emit(it: Pair<Map<TaskIdentifier, LifetimeDependencies>, PersistentMap<TaskIdentifier, SingleTaskResult>>) {
    val lifetimeDeps = it.first
    val resultsMap = it.second
    @Suppress("UNCHECKED_CAST")
    producerScope.send(RunTasksResult(
      tasks = lifetimeDeps
        .entries
        .sortedWith(TopSortComparator())
        .filter { it.key in resultsMap }
        .fold(persistentMapOf<TaskIdentifier, TaskModifiersToStateMap>()) { res, (id, deps) ->
          val runTaskState = resultsMap.getValue(id).runState(deps.dependencies)
          // Only the state for the empty modifier set decides the case. Any replacement is applied
          // to every modifier set of the task.
          when (val state = runTaskState.getValue(emptySet())) {
            // the first dependency that has not succeeded decides the state of the whole task
            is RunTaskState.Succeed -> state.dependencies.firstNotNullOfOrNull { dep ->
              val dependencyState = res[TaskIdentifier(
                providerId = runTaskState.taskIdentifier.providerId,
                descriptor = dep,
              )]
              // Dependencies are looked up under the current task's provider id, so they resolve
              // only within the same provider. A missing entry means that dependency was not added
              // before this task, for example because it has no result.
              when (dependencyState?.getValue(emptySet())) {
                is RunTaskState.Succeed -> null
                // For example, if task B depends on A and A has no entry in res, every modifier
                // state of B becomes an Error with NotYetComputed.
                null -> runTaskState.mapValues { (_, taskState) ->
                  RunTaskState.Error(
                    taskState.info,
                    taskState.explicitModifiers,
                    InternalTaskError.NotYetComputed.asError(),
                  )
                }
                else -> runTaskState.mapValues { (_, taskState) ->
                  RunTaskState.DependencyFailed(
                    taskState.info,
                    taskState.explicitModifiers,
                    dep,
                  )
                }
              }
            } ?: runTaskState
            else -> runTaskState
          }.let { resolved ->
            res.put(id, resolved.asRunTaskMap())
          }
        },
      session.context as TaskProviderContext<Any>,
      session.providerContextValue,
    ))
  }
}
