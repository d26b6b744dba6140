package fleet.common.run.api.v2

import fleet.api.FileAddress
import fleet.protocol.run.v2.AllowParallelRunParams
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** Names a launcher (the back end part that runs a task) and the serializer of its params [L]. */
data class TaskLauncherId<L>(val id: String, val serializer: KSerializer<L>)

/** Names a launcher modifier (extra settings of a launch, e.g. its working folder) and the serializer of its value [M]. */
data class TaskLauncherModifier<M>(val id: String, val serializer: KSerializer<M>)

/**
 * What to launch: the launcher, its params [L], and the values of the launcher modifiers, by
 * modifier id.
 */
data class TaskLauncherParams<L>(
  val launcherId: TaskLauncherId<L>,
  val launcherParams: L,
  private val modifiers: Map<String, Pair<TaskLauncherModifier<*>, Any?>> = emptyMap(),
  val launchObservers: List<suspend () -> Unit> = emptyList(),
) {
  /** The ids of the modifiers that have a value. */
  val launcherModifiers: List<String> get() = modifiers.keys.toList()

  @Suppress("UNCHECKED_CAST")
  operator fun <M> get(modifier: TaskLauncherModifier<M>): M? = modifiers[modifier.id]?.second as M?

  /** The modifier of [id] and its value, or null. */
  fun modifier(id: String): Pair<TaskLauncherModifier<*>, Any?>? = modifiers[id]

  /** These params with [value] for [modifier], replacing an earlier value of it. */
  fun <M> withLauncherModifier(modifier: TaskLauncherModifier<M>, value: M): TaskLauncherParams<L> =
    copy(modifiers = modifiers + (modifier.id to (modifier to value)))

  /** Another launcher and its params, keeping the modifiers. */
  fun <L2> withLauncherParams(launcherId: TaskLauncherId<L2>, launcherParams: L2): TaskLauncherParams<L2> =
    TaskLauncherParams(launcherId, launcherParams, modifiers, launchObservers)

  companion object {
    fun <L> new(launcherId: TaskLauncherId<L>, payload: L): TaskLauncherParams<L> = TaskLauncherParams(launcherId, payload)
  }
}

/** Params of launchers whose process writes to a pty: the launch opens an output view for it. */
interface PtyTaskLauncherParams

/** A program and its arguments. */
@Serializable
data class CommandLineParams(val program: String, val args: List<String> = emptyList()) : PtyTaskLauncherParams

val commandLineLauncherID: TaskLauncherId<CommandLineParams> = TaskLauncherId("fleet.run/command-line", CommandLineParams.serializer())

/** The folder a process runs in, its extra environment, and a file of KEY=VALUE lines to add to it. */
@Serializable
data class CliTaskLauncherParams(
  val workingDir: FileAddress,
  val environment: Map<String, String>,
  val environmentFile: FileAddress? = null,
)

val cliTaskLauncherModifier: TaskLauncherModifier<CliTaskLauncherParams> =
  TaskLauncherModifier("fleet.run/cli", CliTaskLauncherParams.serializer())

val allowParallelRunLauncherModifier: TaskLauncherModifier<AllowParallelRunParams> =
  TaskLauncherModifier("fleet.run/allowParallelRun", AllowParallelRunParams.serializer())
