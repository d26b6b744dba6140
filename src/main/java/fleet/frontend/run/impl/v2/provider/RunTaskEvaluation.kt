/*
 * Turns a task provider session's provided run tasks into a flow of RunTasksResult values.
 * tasksFlowInline waits for the session entity to exist, then watches its provider lifetimes and
 * their tasks, and restarts evaluateTasks whenever either changes. evaluateTasks runs each task in
 * its own coroutine, collects the results in one shared state flow, and pairs each result with the
 * dependency list its lifetime reports. runState then turns that pair into per-modifier states.
 * tasksFlow hands the same session to TasksFlowCoroutine instead.
 */
package fleet.frontend.run.impl.v2.provider

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists

import fleet.common.run.api.v2.RunContextDomain
import fleet.common.run.api.v2.TaskError
import fleet.common.run.api.v2.TaskIdentifier
import fleet.frontend.run.api.v2.TaskProviderContext
import fleet.frontend.run.api.v2.internal.RunTaskInfo
import fleet.frontend.run.api.v2.internal.RunTaskState
import fleet.frontend.run.api.v2.internal.RunTasksResult
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.first
import fleet.kernel.rete.query
import fleet.kernel.tryWithEntities
import fleet.kernel.waitFor
import fleet.common.run.impl.v2.InternalTaskError
import fleet.common.run.impl.v2.asEither
import fleet.protocol.run.v2.TaskDescriptor
import fleet.protocol.run.v2.TaskModifierKind
import fleet.util.Either
import fleet.util.error
import fleet.util.openmap.SerializableOpenMap
import fleet.util.value

import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.mutate
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.launch

import noria.model.ActionContext

/**
 * A new HighestPriorityProviderCollector wraps the downstream collector for each incoming result,
 * so no collector instance outlives a single emission.
 */
fun TaskProviderSessionEntity.tasksFlowFromHighestPriorityProvider(
  actionContext: ActionContext? = null,
  runTasksContext: Map<TaskIdentifier, SerializableOpenMap<RunContextDomain>> = emptyMap(),
): Flow<RunTasksResult<*>> = tasksFlow(actionContext, runTasksContext).transform { HighestPriorityProviderCollector(this).emit(it) }

/**
 * The session's tasks as they are evaluated: a task waits for its dependencies' states, which
 * decide whether it fails.
 */
fun TaskProviderSessionEntity.tasksFlow(
  actionContext: ActionContext? = null,
  runTasksContext: Map<TaskIdentifier, SerializableOpenMap<RunContextDomain>> = emptyMap(),
): Flow<RunTasksResult<*>> = channelFlow {
  // Suspends until the session entity is present in the database, so the entity-scoped block below
  // never starts on an absent session.
  waitFor { exists() }
  tryWithEntities(this@tasksFlow) {
    TasksFlowCoroutine(this@tasksFlow, this@channelFlow, runTasksContext, actionContext).run(this)
  }
}

/** A plainer copy of [tasksFlow] that leaves dependency states out. */
fun TaskProviderSessionEntity.tasksFlowInline(
  actionContext: ActionContext? = null,
  runTasksContext: Map<TaskIdentifier, SerializableOpenMap<RunContextDomain>> = emptyMap(),
): Flow<RunTasksResult<*>> = channelFlow {
  // Suspends until the session entity exists, so the lifetimes read below belong to a live entity.
  waitFor { exists() }

  tryWithEntities(this@tasksFlowInline) {
    // once every provider has started, an empty result is sent if none of them provided a task
    launch {
      // Suspends until the query first reports every lifetime past NOT_STARTED. With no lifetimes
      // this holds at once, so an empty result is sent immediately.
      query { lifetimes.all { it.lifetimeStatus != LifetimeStatus.NOT_STARTED } }.first()
      // Checked only once, after all providers have started. If any lifetime has a provided task,
      // nothing is sent here, and the second coroutine supplies the results.
      if (lifetimes.all { entities(ProvidedRunTaskEntity.providerLifetimeAttr, it).isEmpty() }) {
        send(RunTasksResult(persistentMapOf(),
                            context as TaskProviderContext<Any>,
                            providerContextValue))
      }
    }

    launch {
      // collectLatest cancels the evaluation for the previous set of lifetimes whenever the set, or
      // the set of their tasks, changes, so results from a stale set stop being sent. If two
      // provided tasks share a taskId, toMap keeps the last one.
      query { lifetimes to lifetimes.flatMap { entities(ProvidedRunTaskEntity.providerLifetimeAttr, it) } }.asValuesFlow().collectLatest { (lifetimes, _) ->
        val providedTasks = lifetimes
          .flatMap { entities(ProvidedRunTaskEntity.providerLifetimeAttr, it) }
          .asSequence()
          .map { it.taskId to it }
          .toMap()
        // Each evaluated map becomes one RunTasksResult. Tasks that have no result yet are simply
        // absent from the map.
        evaluateTasks(providedTasks, runTasksContext, actionContext).collect { evaluated ->
          send(RunTasksResult(evaluated.mapValuesPersistent { (_, taskAndDeps) ->
                                val (task, deps) = taskAndDeps
                                task.runState(deps)
                              },
                              context as TaskProviderContext<Any>,
                              providerContextValue))
        }
      }
    }
  }
}

/**
 * Uses the same condition that tasksFlowInline waits on, read once. It is true for a session with
 * no lifetimes.
 */
val TaskProviderSessionEntity.allProvidersStarted: Boolean
  get() = lifetimes.all { it.lifetimeStatus != LifetimeStatus.NOT_STARTED }

/**
 * Fills a persistent map through a mutable builder, keeping the receiver's keys. For example,
 * {a=1, b=2} with a transform that doubles the value gives {a=2, b=4}.
 */
internal fun <K, V, R> Map<K, V>.mapValuesPersistent(transform: (Map.Entry<K, V>) -> R): PersistentMap<K, R> =
  persistentMapOf<K, R>().mutate { mapValuesTo(it, transform) }

internal fun SingleTaskResult.runState(deps: Either<List<TaskDescriptor>, TaskError>) =
  states.mapValues { (explicitModifiers, state) ->
    val runTaskInfo = RunTaskInfo(id, presentation, implicitModifiers)
    // Error and ReqsNotSatisfied states pass through unchanged whatever the dependencies hold.
    // Only a Succeed state looks at deps.
    when (state) {
      is SingleTaskResult.State.Error -> RunTaskState.Error(runTaskInfo, explicitModifiers, state.reason)
      is SingleTaskResult.State.ReqsNotSatisfied -> RunTaskState.ReqsNotSatisfied(runTaskInfo, explicitModifiers, state.reqs)
      is SingleTaskResult.State.Succeed ->
        if (deps.isError)
          // A dependency error overrides the task's own success. For example, {[]: Succeed} with
          // deps holding NotYetComputed becomes {[]: Error(NotYetComputed)}.
          RunTaskState.Error(runTaskInfo, explicitModifiers, deps.error)
        else
          RunTaskState.Succeed(runTaskInfo, explicitModifiers,
                               state.context,
                               state.params,
                               deps.value,
                               state.isStandalone)
    }
  }.asRunTaskMap()

internal fun Map<Set<TaskModifierKind>, RunTaskState>.asRunTaskMap() = TaskModifiersToStateMapImpl(this)

/**
 * Each provided task's latest result, with its dependencies as its lifetime resolved them. A task
 * is left out until its first result comes.
 */
private fun evaluateTasks(
  providedTasks: Map<TaskIdentifier, ProvidedRunTaskEntity>,
  runTasksContext: Map<TaskIdentifier, SerializableOpenMap<RunContextDomain>>,
  actionContext: ActionContext?,
): Flow<Map<TaskIdentifier, Pair<SingleTaskResult, Either<List<TaskDescriptor>, TaskError>>>> = channelFlow {
  // Maps each task id to its latest result. It is shared by every task coroutine launched below
  // and read by the combine at the end.
  val taskResultsState = MutableStateFlow<PersistentMap<TaskIdentifier, SingleTaskResult>>(persistentMapOf())
  for ((taskId, task) in providedTasks) {
    launch { runProvidedTask(task, runTasksContext, taskId, actionContext, taskResultsState) }
  }
  // A task whose descriptor has no entry in its lifetime's taskDependencies gets NotYetComputed.
  // runState then reports that task as an Error until its dependencies are computed.
  val dependencies = query {
    providedTasks.mapValues { (taskId, task) ->
      task.providerLifetime.taskDependencies[taskId.descriptor]?.dependencies ?: InternalTaskError.NotYetComputed.asEither()
    }
  }.asValuesFlow()
  // Re-emits whenever either the dependencies or the results change. The filter drops empty maps,
  // so with tasks present nothing is sent before the first result arrives, while with no tasks an
  // empty map still passes.
  dependencies.combine(taskResultsState) { deps, results ->
    results.filterKeys { it in deps }.mapValues { (taskId, result) -> result to deps.getValue(taskId) }
  }.filter { providedTasks.isEmpty() || it.isNotEmpty() }.collect { send(it) }
}
