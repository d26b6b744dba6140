/*
 * Assembles the pipeline that yields a provided task's results for one run context. A query for
 * the context is chosen first, depending on whether an action context is present.
 * MaintainCollectorsContextMapper and MaintainCollectorsTaskMapper then transform its value in
 * that order. The matches become a flow, each match is expanded by MaintainCollectorsFlowMapper,
 * and MaintainCollectorsMatchSelector unwraps the match values. The task mapper and the flow
 * mapper share one lazy delegate for the explicit combinations. taskCollectorResult only packages
 * all inputs into this function object.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.RunContextDomain
import fleet.common.run.api.v2.TaskError
import fleet.common.run.api.v2.TaskIdentifier
import fleet.common.run.api.v2.TaskPresentation
import fleet.frontend.run.api.v2.RunContextBuilder
import fleet.frontend.run.api.v2.RunContextKey
import fleet.frontend.run.api.v2.RunRequirement
import fleet.frontend.run.api.v2.Task
import fleet.frontend.run.api.v2.TaskLauncherParamsFactory
import fleet.frontend.run.api.v2.TaskModifierLauncherParamsFactory
import fleet.kernel.rete.flatMapLatestMatch
import fleet.kernel.rete.map
import fleet.kernel.rete.matchesFlow
import fleet.kernel.rete.queryOf
import fleet.protocol.run.v2.TaskModifierKind
import fleet.util.Either
import fleet.util.openmap.SerializableOpenMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapLatest
import noria.model.ActionContext

/**
 * Builds the per-context flow of task results: the run context is queried
 * (directly when there is no action context), mapped to the task, and the
 * task is evaluated for every match, keeping only the latest one.
 */
internal class MaintainCollectorsRunContextFlow(
  private val allRequirementKeys: Set<RunContextKey<*>>,
  private val contextBuilder: RunContextBuilder.() -> Unit,
  private val taskId: TaskIdentifier,
  private val presentation: TaskPresentation,
  private val implicitModifiers: Set<TaskModifierKind>,
  private val explicitModifierCombinationsDelegate: Lazy<Map<Set<TaskModifierKind>, Either<Task<*>, TaskError>>>,
  private val isStandalone: Boolean,
  private val typeFactoryWithReq: Pair<TaskLauncherParamsFactory<*, *>, List<RunRequirement<*>>>?,
  private val modifierFactoriesWithReq: Map<TaskModifierKind, Pair<TaskModifierLauncherParamsFactory<*, *>, List<RunRequirement<*>>>>,
) : (SerializableOpenMap<RunContextDomain>, ActionContext?) -> Flow<SingleTaskResult> {
  override fun invoke(runContext: SerializableOpenMap<RunContextDomain>, actionContext: ActionContext?): Flow<SingleTaskResult> {
    // With an action context, the query is built by runContextQuery from the requirement keys,
    // contextBuilder, the action context and the given run context, so that the keys the task
    // needs are resolved.
    val contextQuery = if (actionContext != null) {
      runContextQuery(allRequirementKeys, contextBuilder, actionContext, runContext)
    }
    else {
      // Without an action context, the given run context is queried as it stands, and
      // contextBuilder is not applied on this branch.
      queryOf(runContext)
    }

    // The order matters: the context mapper must run before the task mapper, whose output is the
    // Either of context map or SingleTaskResult that MaintainCollectorsFlowMapper accepts.
    // mapLatest cancels any unfinished unwrap when a newer match arrives, so only the newest
    // match's value reaches collectors.
    return contextQuery
      .map(MaintainCollectorsContextMapper(allRequirementKeys))
      .map(MaintainCollectorsTaskMapper(taskId,
                                        presentation,
                                        implicitModifiers,
                                        explicitModifierCombinationsDelegate))
      .matchesFlow()
      .flatMapLatestMatch(
        MaintainCollectorsFlowMapper(
          taskId,
          isStandalone,
          presentation,
          implicitModifiers,
          typeFactoryWithReq,
          modifierFactoriesWithReq,
          explicitModifierCombinationsDelegate,
        )
      ).mapLatest(MaintainCollectorsMatchSelector())
  }
}

/** What a provided task's collector is: its results in a run context, for an action context. */
internal fun taskCollectorResult(
  allRequirementKeys: Set<RunContextKey<*>>,
  contextBuilder: RunContextBuilder.() -> Unit,
  taskId: TaskIdentifier,
  presentation: TaskPresentation,
  implicitModifiers: Set<TaskModifierKind>,
  explicitModifierCombinationsDelegate: Lazy<Map<Set<TaskModifierKind>, Either<Task<*>, TaskError>>>,
  isStandalone: Boolean,
  typeFactoryWithReq: Pair<TaskLauncherParamsFactory<*, *>, List<RunRequirement<*>>>?,
  modifierFactoriesWithReq: Map<TaskModifierKind, Pair<TaskModifierLauncherParamsFactory<*, *>, List<RunRequirement<*>>>>,
): (SerializableOpenMap<RunContextDomain>, ActionContext?) -> Flow<SingleTaskResult> =
  MaintainCollectorsRunContextFlow(allRequirementKeys, contextBuilder, taskId, presentation, implicitModifiers,
                                   explicitModifierCombinationsDelegate, isStandalone, typeFactoryWithReq, modifierFactoriesWithReq)
