/*
 * Contributes the parallel-run modifier for a task type: its value defaults to
 * AllowParallelRunParams(), and at launch the task's value is attached to the base launcher params
 * as a launcher modifier.
 */
package fleet.frontend.run.api.v2

import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.run.v2.AllowParallelRunParams
import fleet.protocol.run.v2.TaskType
import fleet.util.Either
import kotlinx.coroutines.flow.flowOf

@ContributionPoint
fun <T : Any> ContributionScope.allowParallelRunModifier(taskType: TaskType<T>) {
  taskModifier(taskType, fleet.protocol.run.v2.allowParallelRunModifier) {
    defaultValue { AllowParallelRunParams() }
    // Emits exactly one successful Either value and never an error branch.
    TaskModifierLauncherParamsFactory { task, base ->
      flowOf(
        Either.value(
          base.withLauncherModifier(
            fleet.common.run.api.v2.allowParallelRunLauncherModifier,
            task[fleet.protocol.run.v2.allowParallelRunModifier]!!
          )
        )
      )
    }
  }
}
