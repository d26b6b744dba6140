/*
 * Registers a task provider that turns each StaticCliTask value into a subscription holding
 * exactly one command-line task. The provider answers for StaticCliTaskProviderContext, passes the
 * task's environment through the CLI task modifier and sets its context directory as the task
 * root. Its subscription uses an empty flow as the second argument, so nothing further is ever
 * emitted there.
 */
package fleet.frontend.run.api.v2.internal

import fleet.frontend.run.api.v2.TaskProviderContext
import fleet.frontend.run.api.v2.taskProvider
import fleet.frontend.run.api.v2.ProvidedTask
import fleet.frontend.run.api.v2.RunContextKeys
import fleet.frontend.run.api.v2.Task
import fleet.frontend.run.api.v2.TasksSubscription
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.run.v2.CliTaskParams
import fleet.protocol.run.v2.cliTaskModifier
import fleet.protocol.run.v2.CommandLineTask
import fleet.protocol.run.v2.TaskDescriptor
import fleet.protocol.run.v2.TaskProviderId
import fleet.util.Either
import fleet.util.async.resourceOf
import kotlinx.coroutines.flow.emptyFlow

/**
 * Pairs the context identifier with the StaticCliTask serializer, so task values can be encoded
 * when handed to the provider.
 */
val StaticCliTaskProviderContext: TaskProviderContext<StaticCliTask> =
  TaskProviderContext("fleet.run/static-cli-task-context", StaticCliTask.serializer())

private val staticCliTaskProviderId = TaskProviderId("fleet.run/static-cli-task-provider")

fun ContributionScope.staticCliTaskProvider() {
  taskProvider(staticCliTaskProviderId) {
    // Each task is keyed by its command line: program "gradle" with args ["build", "--info"]
    // yields descriptor "gradle build --info".
    provides(StaticCliTaskProviderContext) { task ->
      resourceOf(
        TasksSubscription(
          mapOf(
            task.taskId to ProvidedTask(
              Either.value(Task.new(CommandLineTask.TYPE, task.task)),
              mapOf(
                cliTaskModifier to Either.value(CliTaskParams(environment = task.environment)),
              ),
              Either.value(task.title),
              Either.value(emptyList()),
              { put(RunContextKeys.taskRoot, task.contextDir) },
            ),
          ),
          emptyFlow()
        )
      )
    }
  }
}

// The task is identified by its full command line: program followed by its arguments.
private val StaticCliTask.taskId: TaskDescriptor
  get() = TaskDescriptor((listOf(task.program) + task.args).joinToString(" "))
