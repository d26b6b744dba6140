package fleet.protocol.run

import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.schema.protocol.ConfigSchema
import fleet.schema.protocol.ConfigSchemaKind
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The type of a legacy (v1) run task, e.g. "command". A value class, so it serializes as its id
 * string.
 */
@Serializable
@JvmInline
value class TaskType(val id: String) {
  override fun toString(): String = id
}

/**
 * A legacy (v1) run task: what to run ([type] and its [task] content), where ([workingDir]), with
 * which environment, and the tasks that must run before it.
 */
@Serializable
data class RunTask(
  val title: String,
  val type: TaskType,
  val workingDir: FileAddress,
  val task: JsonElement = JsonObject(emptyMap()),
  val environment: Map<String, String> = emptyMap(),
  val envFile: FileAddress? = null,
  val dependencies: List<RunTask> = emptyList(),
  /** Extra values of the run config, each kept as JSON text. */
  val meta: Map<String, String> = emptyMap(),
  val allowParallelRun: Boolean = false,
  /** The project root the task belongs to, when known. */
  val projectRootId: ProjectRootId? = null,
)

/**
 * Every task of the tree once, dependencies before the tasks that need them, in declaration order;
 * the task itself comes last.
 */
fun RunTask.traverseDependencies(): Sequence<RunTask> = sequence {
  val seen = HashSet<RunTask>()
  suspend fun SequenceScope<RunTask>.visit(task: RunTask) {
    task.dependencies.forEach { visit(it) }
    if (seen.add(task)) yield(task)
  }
  visit(this@traverseDependencies)
}

/** Names a task found in a document: its title and its type. */
@Serializable
data class TaskDescriptor(val name: String, val type: TaskType)

/** The payload of the legacy "command" task: a program and its arguments. */
@Serializable
data class CommandLineTask(
  @ConfigSchema(RunRelativeExecutablePathKind::class)
  val program: String,
  val args: List<String> = emptyList(),
) {
  companion object {
    val TYPE: TaskType = TaskType("command")
  }
}

/** Terminal launch switches that work around host quirks. */
@Serializable
data class Hacks(val legacyConsole: Boolean = false)

/** Finds the run task declared at an offset of a document (v1). */
interface RunTaskCollectorApi : RemoteApi<Unit> {
  suspend fun findRunTask(documentUid: UID, offset: Long): RunTask?

  companion object : RemoteApiDescriptor<RunTaskCollectorApi>("RunTaskCollectorApi")
}

/** Lists the run-anything commands a back end offers for a project root. */
interface RunAnythingApi : RemoteApi<Unit> {
  fun findRunAnythingProviders(projectRootId: ProjectRootId): Flow<List<String>>

  companion object : RemoteApiDescriptor<RunAnythingApi>("RunAnythingApi")
}

/** Schema kinds of the path values of run configurations; completion and inspections attach to them. */
object RunAbsoluteFilePathKind : ConfigSchemaKind
object RunRelativeFilePathKind : ConfigSchemaKind
object RunAbsoluteDirectoryPathKind : ConfigSchemaKind
object RunRelativeDirectoryPathKind : ConfigSchemaKind
object RunAbsoluteExecutablePathKind : ConfigSchemaKind
object RunRelativeExecutablePathKind : ConfigSchemaKind
object RunConfigurationWorkingDirKind : ConfigSchemaKind
object RunConfigurationEnvFileKind : ConfigSchemaKind
