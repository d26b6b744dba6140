/*
 * Chains task-params builders: each builder wraps the previous one and takes the flow of params or
 * errors it yields for a task. It lets one more modifier factory rebuild each success within the
 * lookup scope. combineFactory erases the generics to Any and returns the wrapper as a plain
 * function type, so builders can be stacked one on another and folded into one function.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.TaskError
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.frontend.run.api.v2.RunRequirement
import fleet.frontend.run.api.v2.Task
import fleet.frontend.run.api.v2.TaskModifierLauncherParamsFactory
import fleet.util.Either
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest
import fleet.frontend.run.api.v2.RunLookupScope

private class EvaluatedTaskFlowTransform<C : Any, R : Any?>(
  private val prevFac: (Task<C>) -> Flow<Either<TaskLauncherParams<Any?>, TaskError>>,
  private val newMeta: Pair<TaskModifierLauncherParamsFactory<*, C>, List<RunRequirement<*>>>,
  private val lookupScope: EvaluatedTaskFlowLookupScope
) : (Task<C>) -> Flow<Either<TaskLauncherParams<Any?>, TaskError>> {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(task: Task<C>): Flow<Either<TaskLauncherParams<Any?>, TaskError>> {
    // transformLatest cancels the flow built for the previous upstream value as soon as a new one
    // arrives, so only the newest upstream params drive what is emitted.
    return prevFac(task)
      .transformLatest { evaluated ->
        // Errors are passed through; successful params are rebuilt by the next modifier factory.
        val flow =
          when {
            evaluated.isError -> flowOf(evaluated)
            else -> {
              val prevEither = evaluated.value
              val facImpl: TaskModifierLauncherParamsFactory<C, Any?> =
                newMeta.first as TaskModifierLauncherParamsFactory<C, Any?>
              val paramsFlow = with(facImpl) { lookupScope.build(task, prevEither) }
              // Consecutive equal params from the modifier are dropped, so downstream collectors
              // only see real changes.
              paramsFlow.distinctUntilChanged()
            }
          }
        emitAll(flow)
      }
  }
}

/** The params builder [prevFac] with the modifier factory of [newMeta] stacked on it. */
@Suppress("UNCHECKED_CAST")
internal fun combineFactory(
  prevFac: (Task<Any?>) -> Flow<Either<TaskLauncherParams<*>, TaskError>>,
  newMeta: Pair<TaskModifierLauncherParamsFactory<*, *>, List<RunRequirement<*>>>,
  lookupScope: RunLookupScope,
): (Task<Any?>) -> Flow<Either<TaskLauncherParams<*>, TaskError>> =
  EvaluatedTaskFlowTransform<Any, Any?>(
    prevFac as (Task<Any>) -> Flow<Either<TaskLauncherParams<Any?>, TaskError>>,
    newMeta as Pair<TaskModifierLauncherParamsFactory<*, Any>, List<RunRequirement<*>>>,
    lookupScope as EvaluatedTaskFlowLookupScope,
  ) as (Task<Any?>) -> Flow<Either<TaskLauncherParams<*>, TaskError>>
