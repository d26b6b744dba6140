/*
 * Inside a RunLookupScope, turns a task and base launcher params into a flow of adjusted params or
 * task errors.
 */
package fleet.frontend.run.api.v2

import fleet.common.run.api.v2.TaskError
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.util.Either

import kotlinx.coroutines.flow.Flow

fun interface TaskModifierLauncherParamsFactory<T : Any, L> {
  fun RunLookupScope.build(task: Task<T>, base: TaskLauncherParams<L>): Flow<Either<TaskLauncherParams<L>, TaskError>>
}
