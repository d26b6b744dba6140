package fleet.frontend.run.api.v2

import fleet.common.run.api.v2.TaskError
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.util.Either

import kotlinx.coroutines.flow.Flow

/**
 * Resolves launcher params that can be used to launch the given task.
 */
fun interface TaskLauncherParamsFactory<T, L> {
  /**
   * Resolves launcher params that can be used to launch the given task.
   */
  fun RunLookupScope.build(task: Task<T>): Flow<Either<TaskLauncherParams<L>, TaskError>>
}
