package fleet.protocol.run.v2

import fleet.protocol.run.RunConfigurationEnvFileKind
import fleet.protocol.run.RunConfigurationWorkingDirKind
import fleet.protocol.run.RunRelativeExecutablePathKind
import fleet.schema.protocol.ConfigSchema
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** The id of a task type, the "type" of a run.json configuration. */
@Serializable
@JvmInline
value class TaskTypeId(val id: String) {
  override fun toString(): String = id
}

/** A task type: its id and the serializer of its payload [T]. */
data class TaskType<T>(val id: TaskTypeId, val serializer: KSerializer<T>)

/** Names a task within its provider. */
@Serializable
@JvmInline
value class TaskDescriptor(val id: String) {
  override fun toString(): String = id
}

/** The id of a task provider. */
@Serializable
@JvmInline
value class TaskProviderId(val id: String) {
  override fun toString(): String = id
}

/** The id of a kind of task modifier, e.g. "cli". */
@Serializable
@JvmInline
value class TaskModifierKind(val value: String) {
  override fun toString(): String = value
}

/**
 * IMPLICIT modifiers always apply, with their default value; EXPLICIT ones apply only when the user
 * picks them (e.g. debug).
 */
@Serializable
enum class TaskModifierMode { IMPLICIT, EXPLICIT }

/** A modifier of tasks: its kind, the serializer of its value [M], and its mode. */
data class TaskModifier<M>(val kind: TaskModifierKind, val serializer: KSerializer<M>, val mode: TaskModifierMode = TaskModifierMode.IMPLICIT)

/** The payload of the "command" task: a program and its arguments. */
@Serializable
data class CommandLineTask(
  @ConfigSchema(RunRelativeExecutablePathKind::class)
  val program: String,
  val args: List<String> = emptyList(),
) {
  companion object {
    val TYPE: TaskType<CommandLineTask> = TaskType(TaskTypeId("command"), serializer())
  }
}

/** Where and with which environment a command-line task runs; paths may be relative to the task root. */
@Serializable
data class CliTaskParams(
  @ConfigSchema(RunConfigurationWorkingDirKind::class)
  val workingDir: String? = null,
  val environment: Map<String, String> = emptyMap(),
  @ConfigSchema(RunConfigurationEnvFileKind::class)
  val environmentFile: String? = null,
)

val cliTaskModifier: TaskModifier<CliTaskParams> = TaskModifier(TaskModifierKind("cli"), CliTaskParams.serializer())

/** Whether a task may run again while an earlier run of it is still going. */
@Serializable
data class AllowParallelRunParams(val allowParallelRun: Boolean = false)

val allowParallelRunModifier: TaskModifier<AllowParallelRunParams> =
  TaskModifier(TaskModifierKind("allowParallelRun"), AllowParallelRunParams.serializer())
