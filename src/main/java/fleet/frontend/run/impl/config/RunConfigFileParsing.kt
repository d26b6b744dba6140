/*
 * Turns a run-config document's JSON configurations into database entities, and later into RunTask
 * objects. commitRunConfig validates each item against the schema and keeps the last valid item
 * per name. It then writes three kinds of entities in order: shared group and config entities,
 * local DocumentConfigEntryEntity rows holding the JSON, and BrokenDocumentConfigEntry rows for
 * invalid or duplicate items. toRunTask expands macros and then builds a task, resolving dependsOn
 * first against this document's local entries and then against shared configs everywhere. It
 * detects self-dependency cycles by carrying the chain of names through the recursion. The file
 * also registers workers that query RunAnything providers per project root, and it shows parse
 * errors as notifications that can navigate back to the document.
 */
package fleet.frontend.run.impl.config

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress
import fleet.api.parent
import fleet.common.document.documentFileEntity
import fleet.common.document.location
import fleet.common.document.locationFileAddress
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.launchOnEachProjectService
import fleet.common.run.api.DocumentBasedRunConfigEntity
import fleet.common.run.api.RunConfigEntity
import fleet.common.run.api.withLocation
import fleet.common.run.impl.DocumentBasedRunConfigGroupEntity
import fleet.common.run.impl.RunConfigDocumentEntity
import fleet.common.run.impl.configId
import fleet.common.run.impl.config.taskEnvFile
import fleet.common.run.impl.config.taskEnvironment
import fleet.common.run.impl.config.taskWorkingDir
import fleet.common.topology.each
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.navigation.navigate
import fleet.frontend.notifications.NotificationButtonPrimary
import fleet.frontend.notifications.NotificationIcon
import fleet.frontend.notifications.errorsCategory
import fleet.frontend.notifications.showNotification
import fleet.frontend.run.api.macro.MacroEvaluator
import fleet.frontend.run.api.macro.getMacroBinding
import fleet.frontend.run.api.parseRunTask
import fleet.frontend.run.api.singleSharedProjectRoot
import fleet.frontend.run.impl.macro.expandJsonObject
import fleet.kernel.SharedChangeScope
import fleet.kernel.change
import fleet.kernel.launchOnEachEntity
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.launchOnEach
import fleet.kernel.shared
import fleet.kernel.withKey
import fleet.protocol.run.RunAnythingApi
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.protocol.run.v2.TaskTypeId
import fleet.rpc.client.durable
import fleet.schema.common.api.toConfigZipper
import fleet.schema.common.api.internal.validate
import kotlinx.coroutines.async
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import noria.windowManagement.api.WindowManager
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

private object RunConfigFileParsing {
  val logger: KLogger = KLoggers.logger(RunConfigFileParsing::class)
}

/**
 * Every key outside this set stays in the task's task object and is also copied into its
 * meta.
 */
private val knownKeys = setOf(
  "name",
  "type",
  "workingDir",
  "host",
  "environment",
  "dependsOn",
  "allowParallelRun",
)

/**
 * Registers two workers: one per project service exposing RunAnythingApi, and one per shared
 * project root for each RunAnythingApi in the topology.
 */
fun ContributionScope.frontendRunExtensions() {
  worker(::fetchBackendRunAnythingProviders)
  worker(::fetchWorkspaceRunAnythingProviders)
}

fun ChangeScope.commitRunConfig(
  descriptor: SerialDescriptor,
  runConfigDocument: RunConfigDocumentEntity,
  rootNameOrNull: String?,
  items: List<JsonObject>,
) {
  // When the document has no file entity, path is null. The group name then becomes "unnamed", and
  // validation runs without a path.
  val path: FileAddress? = runConfigDocument.document.documentFileEntity?.fileAddress

  val runConfigGroupName = rootNameOrNull ?: getDefaultRunConfigGroupName(path)
  // Takes the descriptor of the root's "configurations" element, then its element 0, which is the
  // list's item type. Each item is validated against that item type.
  val configurationDescriptor = descriptor
    .getElementDescriptor(descriptor.getElementIndex("configurations")).getElementDescriptor(0)

  // An item is valid only when validation reports no problems at all.
  val (valid, broken) = items.partition {
    val zipper = it.toConfigZipper(configurationDescriptor, path)
    zipper.validate().isEmpty()
  }

  // Broken items keep whatever name and type they have, and either can be null.
  val brokenEntries = broken.map { it.getStringProp("name") to it.getStringProp("type") }
  // A valid item without a string name gets no key here, so it ends up neither among the configs
  // nor among the broken entries.
  val validByName = valid.mapNotNull { cfg -> cfg.getStringProp("name")?.let { name -> name to cfg } }
    .groupBy { it.first }
  // all but the last configuration with the same name are reported as broken
  val duplicates = validByName.values.flatMap { some -> some.dropLast(1) }
    .map { (name, value) -> name to value.getStringProp("type") }
  // groupBy keeps the order in which names first appear. For example, valid items a1, b2, a3 give
  // filtered [a3, b2] and duplicates [(a, type of a1)].
  val filtered = validByName.values.map { some -> some.last() }

  // These ids decide which existing local and shared entities are stale and get deleted.
  val names = filtered.map { configId(runConfigDocument, it.first) }.toSet()

  // create shared entities
  shared {
    // Shared entities are written first, then local entries, then broken entries.
    createSharedEntities(runConfigGroupName, names, filtered, runConfigDocument)
  }

  // create local entities
  createLocalConfigs(names, filtered, runConfigDocument)

  // create local entities for broken configurations
  createLocalBrokenConfigs(brokenEntries + duplicates, runConfigDocument)
}

/**
 * Returns null for a missing key, a non-primitive value or a JSON null, since contentOrNull is
 * null for JsonNull.
 */
private fun JsonObject.getStringProp(name: String): String? {
  return (this[name] as? JsonPrimitive)?.contentOrNull
}

private suspend fun fetchBackendRunAnythingProviders() {
  launchOnEachProjectService(RunAnythingApi) { projectRootEntity, runAnythingService ->
    durable { createRunAnythingConfigurationEntities(runAnythingService.proxy(), projectRootEntity) }
  }
}

private suspend fun fetchWorkspaceRunAnythingProviders() {
  launchOnEachEntity(SharedProjectRootEntity) { projectRootEntity ->
    each(RunAnythingApi).launchOnEach { runAnythingService ->
      durable { createRunAnythingConfigurationEntities(runAnythingService.proxy(), projectRootEntity) }
    }
  }
}

fun getDefaultRunConfigGroupName(fileAddress: FileAddress?): String =
  fileAddress?.path?.parent()?.parent()?.name ?: "unnamed"

private suspend fun createRunAnythingConfigurationEntities(
  runAnythingService: RunAnythingApi,
  projectRootEntity: SharedProjectRootEntity,
) {
  // The provider flow is collected to completion, and every emitted item is ignored.
  runAnythingService.findRunAnythingProviders(projectRootEntity.id).collect { }
}

/**
 * Local configuration entries of the document are updated: stale ones are deleted, existing ones updated, missing ones created
 */
private fun ChangeScope.createLocalConfigs(
  knownWsConfigIds: Set<String>,
  filtered: List<Pair<String, JsonObject>>,
  runConfigDocument: RunConfigDocumentEntity,
) {
  // delete local entities that are no longer present in the document
  entities(DocumentConfigEntryEntity.runDocumentAttr, runConfigDocument).filter {
    // Entries whose id is no longer among the document's current config ids are removed.
    !knownWsConfigIds.contains(it.id)
  }.forEach { entity ->
    delete(entity)
  }

  filtered.forEach { (name, config) ->
    val idKey = configId(runConfigDocument, name)
    val localWsEntity = entity(DocumentConfigEntryEntity.idAttr, idKey)
    // An existing entry is updated in place, so its entity identity survives re-parsing; only the
    // stored JSON changes.
    if (localWsEntity != null) {
      // entity already exists only update it
      set(localWsEntity, DocumentConfigEntryEntity.configAttr, config)
    }
    else {
      new(DocumentConfigEntryEntity) {
        it.set(DocumentConfigEntryEntity.idAttr, idKey)
        it.set(DocumentConfigEntryEntity.configAttr, config)
        it.set(DocumentConfigEntryEntity.runDocumentAttr, runConfigDocument)
      }
    }
  }
}

private fun ChangeScope.createLocalBrokenConfigs(
  brokenEntries: List<Pair<String?, String?>>,
  runConfigDocument: RunConfigDocumentEntity,
) {
  // Broken entries are not diffed. All previous ones for the document are deleted and recreated
  // from this commit's list.
  entities(BrokenDocumentConfigEntry.runDocumentAttr, runConfigDocument).forEach { brokenDocumentConfigEntry ->
    delete(brokenDocumentConfigEntry)
  }
  brokenEntries.forEach { (name, type) ->
    new(BrokenDocumentConfigEntry) {
      it.set(BrokenDocumentConfigEntry.runDocumentAttr, runConfigDocument)
      it.set(BrokenDocumentConfigEntry.nameAttr, name)
      it.set(BrokenDocumentConfigEntry.typeAttr, type)
    }
  }
}

/**
 * Shared configuration entities of the document's group: stale ones are deleted, missing ones created
 */
private fun SharedChangeScope.createSharedEntities(
  groupName: String,
  knownWsConfigIds: Set<String>,
  filtered: List<Pair<String, JsonObject>>,
  runConfigDocument: RunConfigDocumentEntity,
) {
  // When the document entity no longer exists, nothing shared is written.
  if (!runConfigDocument.exists()) {
    return
  }

  // The document's existing group is reused and its name refreshed. A new group is created only
  // when none exists.
  val group = entity(DocumentBasedRunConfigGroupEntity.runDocumentAttr, runConfigDocument)
                ?.also {
                  set(it, DocumentBasedRunConfigGroupEntity.groupNameAttr, groupName)
                }
              ?: withKey(runConfigDocument) {
                new(DocumentBasedRunConfigGroupEntity) {
                  it.set(DocumentBasedRunConfigGroupEntity.runDocumentAttr, runConfigDocument)
                  it.set(DocumentBasedRunConfigGroupEntity.groupNameAttr, groupName)
                }
              }

  // This is a snapshot taken before deletion, so deleted entities stay in the list. That is why
  // both filters below check exists().
  val existingConfigs = group.configs()

  // delete stale entities from db
  existingConfigs.filter { it.exists() && !knownWsConfigIds.contains(configId(it)) }.forEach { entity ->
    delete(entity)
  }

  // Only names without a live shared config are created, and existing configs keep their stored
  // type. A type value of JSON null is stored as an empty task type. A missing or non-primitive
  // "type" throws ParsingException.
  filtered.forEachIndexed { index, (name, config) ->
    val ws = existingConfigs.find {
      it.exists() && it.name == name
    }
    if (ws == null) {
      // entry doesn't exist --> create new one
      withKey(index) {
        new(DocumentBasedRunConfigEntity) {
          it.set(RunConfigEntity.nameAttr, name)
          it.set(DocumentBasedRunConfigEntity.groupEntityAttr, group)
          it.set(RunConfigEntity.typeAttr, TaskType(config.getOrThrow<JsonPrimitive>("type").contentOrNull ?: ""))
        }
      }
    }
  }
}

/**
 * dependencyOf holds the names already on the dependency chain. For example, if A depends on B and
 * B depends on A, A runs with {}, B with {A}, and A again with {A, B}, which throws "depends on
 * itself".
 */
fun JsonObject.toRunTask(
  sharedConfig: RunConfigDocumentEntity,
  dependencyOf: Set<String> = emptySet(),
  windowManager: WindowManager?
): RunTask {
  // Macros are expanded before any field is read, so name, type, working directory and environment
  // all see the expanded values.
  val config = expandMacros(this, sharedConfig, windowManager)
  val path: FileAddress? = sharedConfig.document.documentFileEntity?.fileAddress
  // The project directory is the run-config file's grandparent. A missing file or missing
  // ancestors throw IllegalArgumentException.
  val projectDirectory: FileAddress = path?.parent()?.parent()
                                      ?: throw IllegalArgumentException("Cannot find project directory")
  val name = config.getOrThrow<JsonPrimitive>("name").content
  if (name in dependencyOf) throw ParsingException("Configuration '$name' depends on itself")
  val type = TaskType(config.getOrThrow<JsonPrimitive>("type").content)
  val workingDir = config.taskWorkingDir(projectDirectory)
  val envs = config.taskEnvironment()
  val envFile = config.taskEnvFile(workingDir)
  // A missing or non-array dependsOn means no dependencies.
  val dependsOn = config["dependsOn"] as? JsonArray ?: emptyList()
  val dependencies = if (dependsOn.isNotEmpty()) {
    val thisFileConfigs = entities(DocumentConfigEntryEntity.runDocumentAttr, sharedConfig)
                            .map { it.config }
                            .associateBy { (it["name"] as? JsonPrimitive)?.contentOrNull }
    // Non-string entries are dropped. A name is looked up first among this document's local
    // entries. If it is not there, it is looked up across all shared document-based configs, where
    // more than one match throws. A name found nowhere is skipped without error.
    dependsOn.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.mapNotNull { dependency ->
      thisFileConfigs[dependency]?.toRunTask(sharedConfig, dependencyOf + setOf(name), windowManager) ?: run {
        val otherFileConfigs = DocumentBasedRunConfigEntity.all()
          .filter { c -> c.name == dependency }
        if (otherFileConfigs.size > 1) throw ParsingException("Dependency '$dependency' is not unique")
        otherFileConfigs.firstOrNull()?.let {
          parseRunTask(it, dependencyOf + setOf(name), windowManager).withLocation(it.singleSharedProjectRoot())
          // todo how about variables?
        }
      }
    }
  }
  else emptyList()
  // A missing or non-boolean value gives false.
  val allowParallelRun = (config["allowParallelRun"] as? JsonPrimitive)?.booleanOrNull ?: false
  // Unknown keys become both the task object and meta. In meta each value is stored as JSON text,
  // so {"args": "x"} gives meta args equal to "\"x\"", with the quotes kept.
  val rest = config - knownKeys
  val meta = rest.mapValues { (_: String, jsonElement: JsonElement) -> jsonElement.toString() }
  return RunTask(
    title = name,
    type = type,
    workingDir = workingDir,
    task = JsonObject(rest),
    environment = envs,
    envFile = envFile,
    dependencies = dependencies,
    meta = meta,
    allowParallelRun
  )
}

/**
 * A missing key and a value of the wrong type produce different messages. JsonNull is itself a
 * JsonPrimitive, so a null value passes a JsonPrimitive check.
 */
private inline fun <reified T : Any> Map<String, Any?>.getOrThrow(name: String): T {
  if (!containsKey(name)) throw ParsingException("Cannot find required field $name")
  return (this[name] as? T) ?: throw ParsingException("Required field $name has wrong type, expected ${T::class}")
}

/**
 * The body falls back to an empty string when the exception has no message. The button launches
 * navigation to the group's run document in the last focused window, running in pluginScope.
 */
suspend fun ParsingException.showNotification(runConfigEntity: DocumentBasedRunConfigEntity, pluginScope: PluginScope) {
  change {
    showNotification(
      category = errorsCategory,
      title = "Invalid configuration",
      icon = NotificationIcon.error,
      body = message ?: "",
      button = NotificationButtonPrimary("Edit Configurations") {
        pluginScope.async {
          val define = runConfigEntity.groupEntity.runDocument.document.location()
          navigate(define, ShowOpts(window = lastFocusedWindow()))
        }
      }
    )
  }
}

private fun expandMacros(
  config: JsonObject,
  runConfigDocumentEntity: RunConfigDocumentEntity,
  windowManager: WindowManager?
): JsonObject {
  // The task type binding gets null when "type" is missing, not a string primitive, or null.
  val taskType = (config["type"] as? JsonPrimitive)?.contentOrNull?.let { TaskTypeId(it) }
  // Bindings are passed in this order: document location, task type, window manager.
  val evaluator = MacroEvaluator(
    getMacroBinding(runConfigDocumentEntity.document.locationFileAddress),
    getMacroBinding(taskType),
    getMacroBinding(windowManager)
  )
  return evaluator.expandJsonObject(config)
}
