package fleet.frontend.run.api

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing

import fleet.api.FileAddress
import fleet.common.fs.SharedProjectRootEntity
import fleet.compose.theme.ThemeKey
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType

/**
 * A task type registered through [runTasks]; its data is built on first read.
 */
data class RunTaskEntity(override val eid: EID) : Entity {
  val taskType: TaskType by taskTypeAttr
  val runTaskData: Lazy<RunTaskData> by runTaskDataAttr

  companion object : EntityType<RunTaskEntity>(RunTaskEntity::class, ::RunTaskEntity) {
    val taskTypeAttr = requiredValue("taskType", TaskType.serializer(), Indexing.UNIQUE)
    val runTaskDataAttr = requiredTransient<Lazy<RunTaskData>>("runTaskData")
  }
}

/** What a [RunTaskBuilder] set for one task type. */
data class RunTaskData(
  val icon: ThemeKey<String>,
  val schema: Lazy<ConfigurationType>,
  val enabler: TaskEnabler?,
  val copyHandler: ConfigurationCopyHandler?,
  val locationProvider: ((RunTask, FileAddress) -> SharedProjectRootEntity?)?,
)

@Deprecated("Legacy run api. Use run v2 taskType instead.")
interface RunTaskRegistrar {
  fun task(taskType: TaskType, taskBuilder: RunTaskBuilder.() -> Unit)
}

@Deprecated("Legacy run api.")
interface RunTaskBuilder {
  /** Replaced by the task presenter of run v2. */
  var icon: ThemeKey<String>

  /** Mandatory. Replaced by the serializer of a run v2 task type. */
  fun schemaBuilder(builder: () -> ConfigurationType)

  /** Replaced by TaskLauncherParamsFactory in run v2. */
  fun enabler(taskEnabler: TaskEnabler)

  fun copyHandler(copyHandler: ConfigurationCopyHandler)

  /** Replaced by the project root of run v2 tasks. */
  fun locationProvider(locationProvider: (RunTask, FileAddress) -> SharedProjectRootEntity?)
}
