/*
 * Builds the flow of results for one task across its explicit modifier combinations.
 * evaluatedTaskFlow first seeds a MutableStateFlow with an error result: UnknownTaskType when
 * there is no type factory, NotYetComputed otherwise. If the factory is missing, it emits that
 * seed and stops. Otherwise it runs EvaluatedTaskFlowBody inside a coroutineScope. The body
 * launches one coroutine per combination, all sharing the same state flow and one lazily built
 * base pair, while the outer flow re-emits the state's values.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.TaskError
import fleet.frontend.run.api.v2.RunContextKey
import fleet.frontend.run.api.v2.RunRequirement
import fleet.frontend.run.api.v2.Task
import fleet.frontend.run.api.v2.TaskLauncherParamsFactory
import fleet.frontend.run.api.v2.TaskModifierLauncherParamsFactory
import fleet.protocol.run.v2.TaskModifierKind
import fleet.util.Either

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.launch
import fleet.common.run.api.v2.TaskIdentifier
import fleet.common.run.api.v2.TaskPresentation
import fleet.common.run.impl.v2.InternalTaskError
import fleet.common.run.impl.v2.asError
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal class EvaluatedTaskFlowBody(
  private val explicitModifierCombinations: Map<Set<TaskModifierKind>, Either<Task<*>, TaskError>>,
  private val flowCollector: FlowCollector<SingleTaskResult>,
  private val state: MutableStateFlow<SingleTaskResult>,
  private val typeFactoryWithReq: Pair<TaskLauncherParamsFactory<*, *>, List<RunRequirement<*>>>,
  private val lookupScope: EvaluatedTaskFlowLookupScope,
  private val implicitModifiers: Set<TaskModifierKind>,
  private val modifierFactoriesWithReq: Map<TaskModifierKind, Pair<TaskModifierLauncherParamsFactory<*, *>, List<RunRequirement<*>>>>,
  private val evaluatedContext: Map<RunContextKey<*>, Any>,
  private val isStandalone: Boolean
) {
  suspend fun CoroutineScope.collectEvaluatedTasks() {
    // The base launcher pair is computed once, on first use by any combination
    val basePairDelegate = lazy {
      // The default lazy mode is synchronized, so combinations racing on first access still share
      // a single value.
      evaluatedTaskFlowBasePair(typeFactoryWithReq, lookupScope)
    }

    for ((combination, maybeTask) in explicitModifierCombinations) {
      // Each combination runs in its own child coroutine, so a slow one does not hold back the
      // others. An exception escaping one cancels its siblings and the enclosing scope.
      launch {
        collectEvaluatedTask(
          maybeTask, state, combination, implicitModifiers,
          modifierFactoriesWithReq, basePairDelegate, lookupScope,
          evaluatedContext, isStandalone
        )
      }
    }

    // This runs on the flow's own coroutine after every launch. StateFlow conflates values and
    // never completes, so collectors may skip intermediate states, and this call suspends until
    // cancelled.
    flowCollector.emitAll(state)
  }
}

/**
 * The results of the task under each explicit modifier combination in [context]. A combination
 * reads NotYetComputed until its params come.
 */
internal fun evaluatedTaskFlow(
  taskId: TaskIdentifier,
  isStandalone: Boolean,
  presentation: TaskPresentation,
  implicitModifiers: Set<TaskModifierKind>,
  explicitModifierCombinations: Map<Set<TaskModifierKind>, Either<Task<*>, TaskError>>,
  typeFactoryWithReq: Pair<TaskLauncherParamsFactory<*, *>, List<RunRequirement<*>>>?,
  modifierFactoriesWithReq: Map<TaskModifierKind, Pair<TaskModifierLauncherParamsFactory<*, *>, List<RunRequirement<*>>>>,
  context: Map<RunContextKey<*>, Any>,
): Flow<SingleTaskResult> = flow {
  // Without a factory of its type nothing can build the task's params.
  val reason = if (typeFactoryWithReq == null) InternalTaskError.UnknownTaskType(null) else InternalTaskError.NotYetComputed
  // The launched coroutines receive this same state and start from this seeded value.
  val state = MutableStateFlow(SingleTaskResult.error(taskId, presentation, implicitModifiers, explicitModifierCombinations, reason.asError()))
  // With no factory there is nothing to launch, so the single seeded value is emitted and the flow
  // completes.
  if (typeFactoryWithReq == null) {
    emit(state.value)
    return@flow
  }
  // coroutineScope ties the launched children to this collection, so cancelling the collector
  // cancels them. emitAll still runs on the collecting coroutine, as flow {} requires.
  coroutineScope {
    // this@flow becomes flowCollector. The context map serves as both the lookup scope's source
    // and evaluatedContext.
    with(EvaluatedTaskFlowBody(explicitModifierCombinations, this@flow, state, typeFactoryWithReq, EvaluatedTaskFlowLookupScope(context),
                               implicitModifiers, modifierFactoriesWithReq, context, isStandalone)) {
      collectEvaluatedTasks()
    }
  }
}
