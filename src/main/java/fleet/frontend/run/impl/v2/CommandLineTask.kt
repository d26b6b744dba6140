/*
 * Registers the launcher-params factory for the command-line task type. It copies the task's
 * program and args into CommandLineParams under the command-line launcher ID. It emits them as one
 * successful Either value in a one-element flow.
 */
package fleet.frontend.run.impl.v2

import fleet.common.run.api.v2.CommandLineParams
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.common.run.api.v2.commandLineLauncherID
import fleet.frontend.run.api.v2.CliTaskLauncherParamsFactory
import fleet.frontend.run.api.v2.cliTaskType
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.run.v2.CommandLineTask
import fleet.util.Either
import kotlinx.coroutines.flow.flowOf

fun ContributionScope.commandLineTask() {
  cliTaskType(CommandLineTask.TYPE) {
    CliTaskLauncherParamsFactory { task ->
      val params = task.params
      TaskLauncherParams.new(
          commandLineLauncherID,
          CommandLineParams(params.program, params.args)
      ).let { flowOf(Either.value(it)) }
    }
  }
}
