/*
 * Turns a task-type params factory and its requirement list into the base pair that the modifier
 * chain starts from. The pair holds the unchanged requirements and a builder that maps a task to
 * its params flow. evaluatedTaskFlowBasePair creates a BasePairProvider and invokes it at once, so
 * the builder keeps the given lookup scope.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.TaskError
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.frontend.run.api.v2.RunLookupScope
import fleet.frontend.run.api.v2.RunRequirement
import fleet.frontend.run.api.v2.Task
import fleet.frontend.run.api.v2.TaskLauncherParamsFactory
import fleet.util.Either
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST")
internal class BasePairProvider(private val typeFactoryWithReq: Pair<TaskLauncherParamsFactory<*, *>, List<RunRequirement<*>>>,
                                private val lookupScope: RunLookupScope)
  : () -> Pair<List<RunRequirement<*>>, (Task<Any?>) -> Flow<Either<TaskLauncherParams<*>, TaskError>>> {
  /**
   * The cast lets the builder accept any Task<Any?>. build is called with the factory in scope and
   * lookupScope as receiver, and nothing is built until the returned lambda runs.
   */
  override fun invoke() = typeFactoryWithReq.let { (factory, requirements) ->
    requirements to { task: Task<Any?> ->
      with(factory as TaskLauncherParamsFactory<Any?, *>) { lookupScope.build(task) }
    }
  }
}

/** The requirements of the task type with the builder of its base params. */
internal fun evaluatedTaskFlowBasePair(
  typeFactoryWithReq: Pair<TaskLauncherParamsFactory<*, *>, List<RunRequirement<*>>>,
  lookupScope: RunLookupScope,
): Pair<List<RunRequirement<*>>, (Task<Any?>) -> Flow<Either<TaskLauncherParams<*>, TaskError>>> =
  BasePairProvider(typeFactoryWithReq, lookupScope)()
