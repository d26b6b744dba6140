/*
 * Turns one step of the run-context pipeline into a flow of task results. A resolved context is
 * evaluated through evaluatedTaskFlow, together with the stored identity, presentation, modifier
 * and factory data. A result that is already final is passed on as a one-element flow.
 * MaintainCollectorsRunContextFlow hands an instance to flatMapLatestMatch as its mapper for each
 * match.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.TaskError
import fleet.common.run.api.v2.TaskIdentifier
import fleet.common.run.api.v2.TaskPresentation
import fleet.frontend.run.api.v2.RunContextKey
import fleet.frontend.run.api.v2.RunRequirement
import fleet.frontend.run.api.v2.Task
import fleet.frontend.run.api.v2.TaskLauncherParamsFactory
import fleet.frontend.run.api.v2.TaskModifierLauncherParamsFactory
import fleet.protocol.run.v2.TaskModifierKind
import fleet.util.Either
import fleet.util.getOrElse
import fleet.util.map
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Evaluates the task against a resolved run context; an already known
 * result is emitted as a single-element flow instead.
 */
internal class MaintainCollectorsFlowMapper(
  private val taskId: TaskIdentifier,
  private val isStandalone: Boolean,
  private val presentation: TaskPresentation,
  private val implicitModifiers: Set<TaskModifierKind>,
  private val typeFactoryWithReq: Pair<TaskLauncherParamsFactory<*, *>, List<RunRequirement<*>>>?,
  private val modifierFactoriesWithReq: Map<TaskModifierKind, Pair<TaskModifierLauncherParamsFactory<*, *>, List<RunRequirement<*>>>>,
  private val explicitModifierCombinationsDelegate: Lazy<Map<Set<TaskModifierKind>, Either<Task<*>, TaskError>>>,
) : (Either<Map<RunContextKey<*>, Any>, SingleTaskResult>) -> Flow<SingleTaskResult> {
  override fun invoke(maybeContext: Either<Map<RunContextKey<*>, Any>, SingleTaskResult>): Flow<SingleTaskResult> {
    // Only the context branch reads explicitModifierCombinationsDelegate.value, so a result that
    // is already known never forces the explicit combinations to be built. The other branch
    // already holds a SingleTaskResult and is wrapped with flowOf.
    return maybeContext.map { context ->
      evaluatedTaskFlow(
        taskId,
        isStandalone,
        presentation,
        implicitModifiers,
        explicitModifierCombinationsDelegate.value,
        typeFactoryWithReq,
        modifierFactoriesWithReq,
        context
      )
    }.getOrElse { flowOf(it) }
  }
}
