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

/**
 * Stacks one modifier factory on top of the previous one, so each task's params flow through the
 * whole chain in order.
 */
private class EvaluatedTaskFlowTransform<C : Any?, R : Any?>(
  private val prevFac: (Task<C>) -> Flow<Either<TaskLauncherParams<Any?>, TaskError>>,
  private val newMeta: Pair<TaskModifierLauncherParamsFactory<*, C>, List<RunRequirement<*>>>,
  private val lookupScope: EvaluatedTaskLookupScope
) : (Task<C>) -> Flow<Either<TaskLauncherParams<Any?>, TaskError>> {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(task: Task<C>): Flow<Either<TaskLauncherParams<Any?>, TaskError>> {
    // transformLatest cancels the build still running when the previous factory emits again, so
    // only the newest upstream value is followed.
    return prevFac(task)
      .transformLatest { evaluated ->
        // Errors are passed through; successful params are rebuilt by the next modifier factory.
        val flow =
          when {
            evaluated.isError -> flowOf(evaluated)
            else -> {
              val prevEither = evaluated.value
              // The cast is unchecked; R is erased, so nothing is checked here at runtime.
              val facImpl: TaskModifierLauncherParamsFactory<C, R> =
                newMeta.first as TaskModifierLauncherParamsFactory<C, R>
              val paramsFlow = with(facImpl) { lookupScope.build(task, prevEither) }
              // Repeated equal params are dropped so later stages are not rerun for them.
              paramsFlow.distinctUntilChanged()
            }
          }
        emitAll(flow)
      }
  }
}
