/*
 * Exercises the task provider runtime directly, with no UI. registerEcho adds a task type that
 * titles and launches echo tasks. provider registers a provider on the test context with given
 * tasks and an update channel. session opens a provider session, maps each tasks result to
 * descriptor id and state, and runs a test body over those maps. until reads maps until one passes
 * a check, and evaluated tells whether every state has been computed.
 */
package fleet.frontend.run.impl.v2.provider

import com.jetbrains.rhizomedb.changeStore
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.v2.CliTaskLauncherParams
import fleet.common.run.api.v2.CommandLineParams
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.common.run.api.v2.cliTaskLauncherModifier
import fleet.common.run.api.v2.commandLineLauncherID
import fleet.common.run.impl.v2.InternalTaskError
import fleet.common.run.impl.v2.asInternal
import fleet.frontend.localHostId
import fleet.frontend.run.api.v2.ProvidedTask
import fleet.frontend.run.api.v2.RunContextKeys
import fleet.frontend.run.api.v2.Task
import fleet.frontend.run.api.v2.TaskLauncherParamsFactory
import fleet.frontend.run.api.v2.TaskProviderContext
import fleet.frontend.run.api.v2.TaskUpdate
import fleet.frontend.run.api.v2.TasksSubscription
import fleet.frontend.run.api.v2.internal.RunTaskState
import fleet.frontend.run.api.v2.internal.StaticCliTask
import fleet.frontend.run.api.v2.internal.StaticCliTaskProviderContext
import fleet.frontend.run.api.v2.internal.tasksFlow
import fleet.frontend.run.api.v2.internal.tasksFlowFromHighestPriorityProvider
import fleet.frontend.run.api.v2.internal.withTaskProviderSession
import fleet.frontend.run.api.v2.taskProvider
import fleet.frontend.run.api.v2.taskType
import fleet.frontend.run.withHost
import fleet.host.ExampleHost
import fleet.protocol.run.v2.CliTaskParams
import fleet.protocol.run.v2.CommandLineTask
import fleet.protocol.run.v2.TaskDescriptor
import fleet.protocol.run.v2.TaskProviderId
import fleet.protocol.run.v2.TaskType
import fleet.protocol.run.v2.TaskTypeId
import fleet.protocol.run.v2.cliTaskModifier
import fleet.util.Either
import fleet.util.async.resourceOf
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.serializer
import noria.model.ActionContext
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class TaskProviderRuntimeTest {
  /**
   * All test providers and sessions use this context, keyed by Unit.
   */
  private val context = TaskProviderContext("test", Unit.serializer())
  /**
   * The echo type's parameters are the text to echo.
   */
  private val echo = TaskType(TaskTypeId("test/echo"), String.serializer())

  /**
   * Builds an echo task with no modifiers, titled by its text, that depends on the given
   * descriptors.
   */
  private fun task(text: String, vararg deps: String) =
    ProvidedTask(Either.value(Task.new(echo, text)), emptyMap(), Either.value(text), Either.value(deps.map(::TaskDescriptor)))

  /** Registers the echo type: its presenter titles a task, its factory echoes it. */
  private fun ExampleHost.registerEcho() = changeStore {
    // The presenter and the factory both use the task's text. The title is "Echo <text>", and the
    // launch is the echo command with the text as its only argument.
    contributions.taskType(echo) {
      presenter { title = "Echo ${it.valueOrNull}" }
      TaskLauncherParamsFactory { task -> flowOf(Either.value(TaskLauncherParams.new(commandLineLauncherID, CommandLineParams("echo", listOf(task.params))))) }
    }
  }

  /** Registers a provider of [tasks], then of [updates], on [context]. */
  private fun ExampleHost.provider(id: String, priority: Int, tasks: Map<String, ProvidedTask>, updates: Channel<List<TaskUpdate>> = Channel()) = changeStore {
    // The subscription hands out the initial tasks, keyed by descriptor, and then follows the
    // updates. The default channel carries nothing unless a test sends to it.
    contributions.taskProvider(TaskProviderId(id)) {
      this.priority = priority
      provides(context) { resourceOf(TasksSubscription(tasks.mapKeys { TaskDescriptor(it.key) }, updates.receiveAsFlow())) }
    }
  }

  /** Runs [body] on the task states (by descriptor) that a session on [context] gives, one map per result. */
  private suspend fun ExampleHost.session(highest: Boolean = false, body: suspend ReceiveChannel<Map<String, RunTaskState>>.() -> Unit) = withTimeout(10_000) {
    withTaskProviderSession(context, Unit) {
      // With highest set, only the highest-priority provider's flow is used; otherwise the flow
      // covers all providers.
      val flow = if (highest) tasksFlowFromHighestPriorityProvider(ActionContext(pluginScope)) else tasksFlow(ActionContext(pluginScope))
      // Results are collected into a channel in the session's scope, so body reads them one at a
      // time with receive.
      val results = flow.map { r -> r.tasks.entries.associate { (id, states) -> id.descriptor.id to states.noExplicitModifiersValue } }.produceIn(this)
      results.body()
      // Cancelling the channel stops collection, so the session block can end.
      results.cancel()
    }
  }

  private suspend fun ReceiveChannel<Map<String, RunTaskState>>.until(done: (Map<String, RunTaskState>) -> Boolean): Map<String, RunTaskState> {
    // Maps that fail done are dropped. The loop ends only by returning a matching map, or through
    // the session's 10-second timeout.
    while (true) receive().let { if (done(it)) return it }
  }

  /**
   * A map counts as evaluated when no state is still the NotYetComputed error.
   */
  private fun Map<String, RunTaskState>.evaluated() = values.none { (it as? RunTaskState.Error)?.reason?.asInternal() == InternalTaskError.NotYetComputed }

  @Test
  fun `provided tasks evaluate to states, and updates drop them`() = withHost {
    val root = FileAddress(localHostId, ProtocolPath(workspace.resolve("sub").toString()))
    // Creates sub/out/.env holding B=2, under the task root's working dir.
    val envFile = FileAddress(localHostId, ProtocolPath(workspace.resolve("sub/out/.env").apply { parent.createDirectories() }.apply { writeText("B=2") }.toString()))
    // Unlimited capacity lets send return without a waiting receiver.
    val updates = Channel<List<TaskUpdate>>(Channel.UNLIMITED)
    // cli builds the same make task with a CLI modifier: working dir "out", A=1, and env file
    // ".env". It puts the task root into the task's context only when one is given.
    val cli = { taskRoot: FileAddress? ->
      ProvidedTask(Either.value(Task.new(CommandLineTask.TYPE, CommandLineTask("make", listOf("all")))),
                   mapOf(cliTaskModifier to Either.value(CliTaskParams(workingDir = "out", environment = mapOf("A" to "1"), environmentFile = ".env"))),
                   Either.value("make"), Either.value(emptyList()), { taskRoot?.let { put(RunContextKeys.taskRoot, it) } })
    }
    registerEcho()
    provider("test/provider", 0, mapOf("a" to task("hi"), "make" to cli(root), "rootless" to cli(null),
                                       "after" to task("after", "rootless"), "x" to task("x", "y"), "y" to task("y", "x")), updates)
    session {
      // Waits for all six tasks to be present with none still computing.
      val states = until { it.size == 6 && it.evaluated() }
      val a = assertIs<RunTaskState.Succeed>(states["a"])
      assertEquals("Echo hi", a.presentation.title)
      assertEquals(CommandLineParams("echo", listOf("hi")), a.params.launcherParams)
      // the command-line type: its program, and the CLI modifier's working dir (under the task root), environment and env file
      val make = assertIs<RunTaskState.Succeed>(states["make"])
      assertEquals(CommandLineParams("make", listOf("all")), make.params.launcherParams)
      // The working dir "out" resolves under the root to sub/out. The env file ".env" resolves
      // against that dir to sub/out/.env, the file written above.
      assertEquals(CliTaskLauncherParams(FileAddress(localHostId, ProtocolPath("${root.path.value}/out")), mapOf("A" to "1"), envFile), make.params[cliTaskLauncherModifier])
      // Without a task root the task does not fail; it is reported as lacking that requirement.
      assertEquals(RunContextKeys.taskRoot, assertIs<RunTaskState.ReqsNotSatisfied>(states["rootless"]).reqs.first().key)
      // after fails through its dependency, and names rootless as the cause.
      assertEquals(TaskDescriptor("rootless"), assertIs<RunTaskState.DependencyFailed>(states["after"]).depId)
      listOf("x", "y").forEach { assertEquals(InternalTaskError.CycleDetected, assertIs<RunTaskState.Error>(states[it]).reason.asInternal()) }

      // One update removes a and adds b; the other tasks stay.
      updates.send(listOf(TaskUpdate.Remove(TaskDescriptor("a")), TaskUpdate.Put(TaskDescriptor("b"), task("b"))))
      assertEquals(setOf("b", "make", "rootless", "after", "x", "y"), until { "b" in it && it.evaluated() }.keys)
      // Clear empties the whole map.
      updates.send(listOf(TaskUpdate.Clear))
      until { it.isEmpty() }
    }
  }

  @Test
  fun `the highest-priority provider wins`() = withHost {
    registerEcho()
    provider("test/low", 1, mapOf("low" to task("low")))
    session(highest = true) {
      // Only the low-priority provider is registered so far, so its task is the one shown.
      until { it.keys == setOf("low") }
      // a provider that comes later with a higher priority takes over the session
      provider("test/high", 5, mapOf("high" to task("high")))
      // The results switch to the higher provider's task, and low's task is no longer among them.
      assertEquals(setOf("high"), until { "high" in it }.keys)
    }
  }

  @Test
  fun `a provider whose subscription ended is asked again by a later session`() = withHost {
    registerEcho()
    // Counts subscriptions; each provides call names its task t1, t2 and so on.
    val subscriptions = AtomicInteger()
    changeStore {
      contributions.taskProvider(TaskProviderId("test/once")) {
        provides(context) { resourceOf(TasksSubscription(mapOf(TaskDescriptor("t${subscriptions.incrementAndGet()}") to task("t")), emptyFlow())) }
      }
    }
    // Each session subscribes anew: the first sees t1 and the second t2, so the ended subscription
    // is not reused.
    session { until { it.keys == setOf("t1") } }
    session { until { it.keys == setOf("t2") } }
  }

  /** The states of the first result of a session on [context] at [value] that has a launchable task. */
  private suspend fun <T : Any> ExampleHost.launchable(context: TaskProviderContext<T>, value: T) = withTimeout(10_000) {
    // Takes the first result holding at least one Succeed state and returns every state of that
    // result.
    withTaskProviderSession(context, value) { tasksFlow(ActionContext(pluginScope)).first { r -> r.tasks.values.any { it.noExplicitModifiersValue is RunTaskState.Succeed } } }
  }.tasks.values.map { it.noExplicitModifiersValue }

  @Test
  fun `the back end's scripts and static command lines are runnable command-line tasks`() = withHost(mapOf("build.sh" to "#!/bin/sh\necho built\n", "notes.txt" to "")) {
    workspace.resolve("build.sh").toFile().setExecutable(true)
    val root = SharedProjectRootEntity.all().single()
    // The project context gives exactly one state for the root, the executable build.sh; notes.txt
    // adds none.
    val build = assertIs<RunTaskState.Succeed>(launchable(TaskProviderContext.PROJECT, root.id).single())
    // The script launches by its workspace path with no arguments, and runs in the project root.
    assertEquals(CommandLineParams(workspace.resolve("build.sh").toString(), emptyList()), build.params.launcherParams)
    assertEquals(root.fileAddress, build.params[cliTaskLauncherModifier]?.workingDir)

    // A static CLI task launches its command line as given, with its working dir and environment
    // and no env file.
    val ls = assertIs<RunTaskState.Succeed>(launchable(StaticCliTaskProviderContext, StaticCliTask("ls", CommandLineTask("ls", listOf("-a")), root.fileAddress, mapOf("A" to "1"))).single())
    assertEquals(CommandLineParams("ls", listOf("-a")), ls.params.launcherParams)
    assertEquals(CliTaskLauncherParams(root.fileAddress, mapOf("A" to "1"), null), ls.params[cliTaskLauncherModifier])
  }
}
