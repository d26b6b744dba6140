/*
 * Registers the command-line task type with CommandLineTaskBuilder as its builder.
 */
package fleet.frontend.run.api

import fleet.protocol.run.CommandLineTask

internal val CommandLineTaskRegistration: (RunTaskRegistrar) -> Unit = { runTasks ->
  runTasks.task(CommandLineTask.TYPE, CommandLineTaskBuilder)
}
