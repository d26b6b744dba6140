/*
 * Starts coroutines for each task type and its modifier entities that turn every provided task of
 * that type into a collector function. For every task entity whose type id matches, it builds the
 * presentation and then emits into the entity's shared flow. It emits an error function when the
 * task or its name failed, or otherwise the function from taskCollectorResult, which carries
 * requirement keys, implicit modifier kinds and lazily built explicit combinations.
 * maintainCollectors runs the maintainer and maintainCollectorsBody in one scope, so it returns
 * only after both finish.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.common.run.api.v2.RunContextDomain
import fleet.common.run.api.v2.TaskError
import fleet.common.run.api.v2.TaskIdentifier
import fleet.common.run.api.v2.TaskPresentation
import fleet.frontend.run.api.v2.Task
import fleet.frontend.run.api.v2.TaskModifierEntity
import fleet.frontend.run.api.v2.TaskTypeEntity
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.lookup
import fleet.kernel.rete.map
import fleet.kernel.rete.queryOf
import fleet.protocol.run.v2.TaskModifierKind
import fleet.protocol.run.v2.TaskModifierMode
import fleet.protocol.run.v2.TaskTypeId
import fleet.util.Either
import fleet.util.error
import fleet.util.map
import fleet.util.openmap.SerializableOpenMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import noria.model.ActionContext
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import kotlinx.coroutines.coroutineScope

/**
 * Holds only a logger; no worker logic lives in this object.
 */
internal object ProvidedTaskCollectorsWorker {

  val logger: KLogger = KLoggers.logger(ProvidedTaskCollectorsWorker::class)


}

/**
 * The type collector is launched as a sibling coroutine, so per-task collection below starts
 * without waiting for it.
 */
private suspend fun CoroutineScope.launchTaskCollectors(typeModifiersPair: Pair<TaskTypeEntity, Map<TaskModifierKind, TaskModifierEntity>>) {
  val (typeEntity, modifierEntities) = typeModifiersPair
  launch { launchTypeCollector(typeEntity, modifierEntities) }
  // Factories are paired with their requirements once per type, not once per task.
  val typeFactoryWithReq = typeEntity.factory to typeEntity.requirements
  val modifierFactoriesWithReq = modifierEntities.mapValues { it.value.factory to it.value.requirements }

  // Runs the block for each task entity whose taskTypeId equals this type's id.
  queryOf(typeEntity.id).lookup(ProvidedRunTaskEntity.taskTypeIdAttr).map(idTaskAndCollector).launchOnEach { (taskId, providedTask, collector) ->
    val (maybeTask, instantlyProvidedModifiers, maybeName, _, contextBuilder, isStandaloneCandidate) = providedTask
    // A kind counts as implicit only if its registered modifier entity has IMPLICIT mode; provided
    // modifiers with an unregistered or explicit kind are left out here.
    val instantlyProvidedImplicitModifiers = instantlyProvidedModifiers.filter { (modifier, _) ->
      modifierEntities[modifier.kind]?.mode == TaskModifierMode.IMPLICIT
    }.keys.map {
      it.kind
    }.toSet()
    // Lazy, so the combinations are built only when an emitted function reads them, not when the
    // task arrives.
    val instantlyProvidedExplicitModifierCombinations by lazy {
      buildExplicitModifierCombinations(
        instantlyProvidedModifiers, maybeTask, instantlyProvidedImplicitModifiers
      )
    }
    val builder = TaskPresenterBuilderImpl(maybeName)
    // The presenter, if the type has one, receives the parameters still wrapped in the task's
    // Either, so it is also called for a failed task.
    typeEntity.presenter?.invoke(builder, maybeTask.map { it.params })
    val taskPresentation = builder.taskPresentation
    // A task error is checked before a name error; when both fail, only the task error reaches the
    // collector.
    if (maybeTask.isError) {
      emitError(collector, taskId, taskPresentation, instantlyProvidedImplicitModifiers, lazy { instantlyProvidedExplicitModifierCombinations }, maybeTask.error)
    }
    else if (maybeName.isError) {
      emitError(collector, taskId, taskPresentation, instantlyProvidedImplicitModifiers, lazy { instantlyProvidedExplicitModifierCombinations }, maybeName.error)
    }
    else {
      val taskReqs = typeEntity.requirements
      val modifierReqs = modifierEntities.values.flatMap { it.requirements }
      // Type and modifier requirements are merged and deduplicated by key; every registered
      // modifier counts, not just the provided ones.
      val requirementKeys = (taskReqs + modifierReqs).map { it.key }.toSet()

      collector.emit(taskCollectorResult(requirementKeys, contextBuilder, taskId, taskPresentation, instantlyProvidedImplicitModifiers, lazy { instantlyProvidedExplicitModifierCombinations }, isStandaloneCandidate, typeFactoryWithReq, modifierFactoriesWithReq))
    }
  }
}

private suspend fun emitError(
  collector: MutableSharedFlow<(SerializableOpenMap<RunContextDomain>, ActionContext?) -> Flow<SingleTaskResult>>,
  taskId: TaskIdentifier,
  taskPresentation: TaskPresentation,
  providedImplicitModifiers: Set<TaskModifierKind>,
  explicitModifierCombinations: Lazy<Map<Set<TaskModifierKind>, Either<Task<*>, TaskError>>>,
  error: TaskError,
) {
  // The emitted function ignores its context arguments and yields one error result; reading the
  // combinations here forces their lazy build.
  collector.emit { _, _ ->
    flowOf(
      SingleTaskResult.error(
        taskId,
        taskPresentation,
        providedImplicitModifiers,
        explicitModifierCombinations.value,
        error
      )
    )
  }
}

/** Keeps a collector on every provided task: the evaluation of its type, or its error. */
internal fun ContributionScope.providedTaskCollectorsWorker() {
  worker(providedTaskCollectorsWorkerRef)
}

/** Keeps the collectors of the provided tasks, of known and of unknown types. */
internal suspend fun maintainCollectors() {
  // The scope waits for both the launched maintainer and the body, and a failure in either cancels
  // the other.
  coroutineScope {
    launch { TaskCollectorMaintainer.maintainCollectors() }
    maintainCollectorsBody()
  }
}

/** Activates the task type and keeps the collectors of its tasks. */
internal suspend fun CoroutineScope.maintainCollectorsAction(typeModifiersPair: Pair<TaskTypeEntity, Map<TaskModifierKind, TaskModifierEntity>>) {
  launchTaskCollectors(typeModifiersPair)
}
