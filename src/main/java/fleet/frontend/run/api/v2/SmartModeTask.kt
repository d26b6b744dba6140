/*
 * Wraps a task's launcher-params flow so that it yields a smart-mode-required error instead of the
 * task's result while the queried smart mode state is not RUNNING.
 */
package fleet.frontend.run.api.v2

import fleet.common.run.api.v2.TaskError
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.common.run.api.v2.smartModeRequired
import fleet.common.smartMode.SmartModeState
import fleet.common.smartMode.smartModeState
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import fleet.util.Either

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * A helper that reports a smart-mode-required error for the task while smart mode is not running
 */
inline fun <L> RunLookupScope.withSmartMode(body: () -> Flow<Either<TaskLauncherParams<L>, TaskError>>): Flow<Either<TaskLauncherParams<L>, TaskError>> {
  // combine emits whenever either flow emits, once both have a value, so a state change re-checks
  // the latest task result.
  return query { smartModeState() }.asValuesFlow().combine(body()) { smartModeState, task ->
    if (smartModeState != SmartModeState.RUNNING) {
      return@combine Either.smartModeRequired()
    }
    task
  }
}
