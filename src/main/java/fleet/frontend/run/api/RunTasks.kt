package fleet.frontend.run.api

import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.entityOnNonUniqueAttribute

import fleet.api.FileAddress
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.guessLocation
import fleet.compose.theme.ThemeKey
import fleet.frontend.icons.IconKeys
import fleet.frontend.run.api.v2.TaskTypeEntity
import fleet.frontend.run.impl.v2.gotoPanel.runV2EnabledKey
import fleet.frontend.settings.queryFrontendSettings
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginLayerEntity
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType

import java.util.HashSet

import org.jetbrains.annotations.ApiStatus

/**
 * Contributes run tasks to the plugin
 */
@Deprecated("Legacy run api. For replacements in new run api, see annotations of RunTaskBuilder members.")
@ApiStatus.Experimental
fun ContributionScope.runTasks(body: RunTaskRegistrar.() -> Unit) {
  val registrar = object : RunTaskRegistrar {
    override fun task(taskType: TaskType, taskBuilder: RunTaskBuilder.() -> Unit) {
      RunTaskEntity.new {
        it[RunTaskEntity.taskTypeAttr] = taskType
        contribute(taskType, it)
        // Task data is built lazily, so the builder runs on first read, and a missing schema fails
        // then, not at registration.
        it[RunTaskEntity.runTaskDataAttr] = lazy {
          var schema: Lazy<ConfigurationType>? = null
          var enabler: TaskEnabler? = null
          var taskCopyHandler: ConfigurationCopyHandler? = null
          var taskLocationProvider: ((RunTask, FileAddress) -> SharedProjectRootEntity?)? = null

          val builder = object : RunTaskBuilder {
            override var icon: ThemeKey<String> = IconKeys.run
            override fun schemaBuilder(builder: () -> ConfigurationType) {
              // The schema builder itself runs only on first access to the schema value.
              schema = lazy(builder)
            }
            override fun enabler(taskEnabler: TaskEnabler) {
              enabler = taskEnabler
            }
            override fun copyHandler(copyHandler: ConfigurationCopyHandler) {
              taskCopyHandler = copyHandler
            }
            override fun locationProvider(locationProvider: (RunTask, FileAddress) -> SharedProjectRootEntity?) {
              taskLocationProvider = locationProvider
            }
          }

          // Builder calls only assign the local variables above; anything not set stays null and
          // the icon stays the run icon.
          builder.taskBuilder()

          // Throws IllegalArgumentException naming the task type when the builder never called
          // schemaBuilder.
          val taskSchema = requireNotNull(schema) { "$taskType: schema builder is mandatory" }
          RunTaskData(builder.icon,
                      taskSchema,
                      enabler,
                      taskCopyHandler,
                      taskLocationProvider)
        }
      }
    }
  }
  registrar.body()
}

/**
 * @return all registered task type. This method usages should be replaced by asking plugins about available task types.
 * They are often a subset of all task types, typically fit to plugin's needs.
 *
 * Those who need to determine location of given run task and it's icon should use
 * [providedLocation] and [icon] accordingly
 */
@Deprecated("Should have never been part of api. Will be made private.")
fun runTaskTypes(): Set<String> =
  RunTaskEntity.all().mapTo(HashSet<String>()) { it.taskType.id }.let { taskTypes ->
    if (queryFrontendSettings(runV2EnabledKey)) {
      // Adds v2 task type ids only when the v2 setting is on; ids present in both collapse in the
      // set.
      taskTypes + TaskTypeEntity.all().mapTo(HashSet<String>()) { it.id.id }
    }
    else taskTypes
  }

/**
 * @return icon for particular task type or default icon if task type is not found
 */
fun TaskType?.icon(): ThemeKey<String> =
  taskData()?.icon ?: IconKeys.run

/**
 * @return configuration enabler for particular task type
 */
fun TaskType?.enabler(): TaskEnabler =
  taskData()?.enabler ?: DefaultTaskEnabler

/**
 * @return [ConfigurationCopyHandler] for particular task type
 */
fun TaskType.copyHandler(): ConfigurationCopyHandler? =
  taskData()?.copyHandler

/**
 * @return [ConfigurationType] for the task type if it's known
 */
fun TaskType.schema(): ConfigurationType? =
  taskData()?.schema?.value

/**
 * Falls back to guessLocation when the type is unregistered, has no provider, or the provider
 * returns null.
 */
fun RunTask.providedLocation(projectDirectory: FileAddress): SharedProjectRootEntity? {
  return type.taskData()?.locationProvider?.invoke(this, projectDirectory)
         ?: guessLocation(this.type, projectDirectory)
}

/**
 * Null when no run task entity has this task type.
 */
fun TaskType.pluginLayer(): PluginLayerEntity? {
  val schema = entity(RunTaskEntity.taskTypeAttr, this)
  return schema?.let {
    PluginLayerEntity.contributionsAttr.entityOnNonUniqueAttribute(schema)
  }
}


/**
 * Reading the value runs the registered builder on first access; a null or unregistered type gives
 * null.
 */
fun TaskType?.taskData(): RunTaskData? {
  if (this == null) return null
  val entity = entity(RunTaskEntity.taskTypeAttr, this@taskData) ?: return null
  return entity.runTaskData.value
}
