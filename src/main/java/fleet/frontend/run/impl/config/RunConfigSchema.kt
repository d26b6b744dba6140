/*
 * Registers the editor tooling for run-configuration JSON files and keeps their schema in step
 * with the registered run tasks. setupSchema binds file templates, per-file descriptor lookup,
 * macro completion, documentation and one daemon or completion factory per schema kind;
 * startRunConfigSchemaWorkers launches two long-running workers. The first rebuilds a sealed
 * descriptor with one case per task id, collects per-task defaults, and commits both in one
 * transaction. The second pairs every run config document with the current non-null descriptor
 * holder and passes each match to an update collector. parseRunConfig pulls the top-level name and
 * the object entries of configurations.
 */
package fleet.frontend.run.impl.config

import com.jetbrains.rhizomedb.entity
import fleet.api.workspace.document.LanguageId
import fleet.common.run.impl.RunConfigDocumentEntity
import fleet.common.run.impl.config.readFleetJsonRunConfiguration
import fleet.frontend.run.api.RunTaskEntity
import fleet.frontend.run.api.getDefaults
import fleet.frontend.run.api.schema.DeprecatedKind
import fleet.frontend.run.impl.macro.MacroCompletionProviderImpl
import fleet.frontend.template.fileTemplates
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.Query
import fleet.kernel.rete.collectLatest
import fleet.kernel.rete.each
import fleet.kernel.rete.map
import fleet.kernel.rete.mapNotNull
import fleet.kernel.rete.matchesFlow
import fleet.kernel.rete.product
import fleet.kernel.rete.query
import fleet.kernel.waitForNotNull
import fleet.protocol.run.RunAbsoluteDirectoryPathKind
import fleet.protocol.run.RunAbsoluteExecutablePathKind
import fleet.protocol.run.RunAbsoluteFilePathKind
import fleet.protocol.run.RunConfigurationEnvFileKind
import fleet.protocol.run.RunConfigurationWorkingDirKind
import fleet.protocol.run.RunRelativeDirectoryPathKind
import fleet.protocol.run.RunRelativeExecutablePathKind
import fleet.protocol.run.RunRelativeFilePathKind
import fleet.protocol.run.TaskType
import fleet.schema.common.api.internal.DescriptorHolder
import fleet.schema.common.api.internal.descriptorByFile
import fleet.schema.frontend.api.internal.macroCompletionProvider
import fleet.schema.frontend.api.internal.schemaDocumentationProvider
import fleet.schema.frontend.api.schemaCompletion
import fleet.schema.frontend.api.schemaDaemon
import fleet.schema.protocol.ConfigSchema
import fleet.schema.protocol.buildSealedSerialDescriptor
import fleet.util.CancellationToken
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.listSerialDescriptor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Starts the schema-rebuilding worker and the document-updating worker independently of each
 * other.
 */
internal fun ContributionScope.startRunConfigSchemaWorkers() {
  worker(::collectConfigurationTypeSchema)
  worker(::updateRunConfigFilesOnDescriptorChange)
}

/**
 * Each kind maps to a factory lambda rather than an instance. Most kinds get both a daemon and a
 * completion factory; depends-on splits across kinds, with the list kind for the daemon and the
 * element kind for completion.
 */
fun ContributionScope.setupSchema() {
  fileTemplates(LanguageId("Json"), RunConfigFileTemplateProvider)
  descriptorByFile(RunConfigSchemaHolderProvider)
  macroCompletionProvider(MacroCompletionProviderImpl)
  schemaDocumentationProvider(RunConfigSchemaDocumentation)
  schemaDaemon(RunAbsoluteFilePathKind) { RunAbsoluteFilePathDaemonProviderFactory() }
  schemaDaemon(RunRelativeFilePathKind) { RunRelativeFilePathDaemonProviderFactory() }
  schemaDaemon(RunAbsoluteDirectoryPathKind) { RunAbsoluteDirectoryPathDaemonProviderFactory() }
  schemaDaemon(RunRelativeDirectoryPathKind) { RunRelativeDirectoryPathDaemonProviderFactory() }
  schemaDaemon(RunAbsoluteExecutablePathKind) { RunAbsoluteExecutablePathDaemonProviderFactory() }
  schemaDaemon(RunRelativeExecutablePathKind) { RunRelativeExecutablePathDaemonProviderFactory() }
  schemaDaemon(RunConfigurationDependsOnListKind) { DependsOnDaemonProviderFactory() }
  schemaDaemon(RunConfigurationWorkingDirKind) { WorkingDirDaemonProviderFactory() }
  schemaDaemon(RunConfigurationEnvFileKind) { EnvFileDaemonProviderFactory() }
  schemaDaemon(RunConfigurationNameKind) { NameDaemonProviderFactory() }
  schemaDaemon(DeprecatedKind) { DeprecatedDaemonProviderFactory() }
  schemaCompletion(RunConfigurationKind) {
    RunConfigCompletionProviderFactory()
  }
  schemaCompletion(RunConfigurationTypeKind) {
    RunConfigTypeCompletionProviderFactory()
  }
  schemaCompletion(RunConfigurationNameKind) {
    NameCompletionProviderFactory()
  }
  schemaCompletion(RunAbsoluteFilePathKind) {
    RunAbsoluteFilePathCompletionProviderFactory()
  }
  schemaCompletion(RunRelativeFilePathKind) {
    RunRelativeFilePathCompletionProviderFactory()
  }
  schemaCompletion(RunAbsoluteDirectoryPathKind) {
    RunAbsoluteDirectoryPathCompletionProviderFactory()
  }
  schemaCompletion(RunRelativeDirectoryPathKind) {
    RunRelativeDirectoryPathCompletionProviderFactory()
  }
  schemaCompletion(RunAbsoluteExecutablePathKind) {
    RunAbsoluteExecutablePathCompletionProviderFactory()
  }
  schemaCompletion(RunRelativeExecutablePathKind) {
    RunRelativeExecutablePathCompletionProviderFactory()
  }
  schemaCompletion(RunConfigurationDependsOnElementKind) {
    DependsOnCompletionProviderFactory()
  }
  schemaCompletion(RunConfigurationWorkingDirKind) {
    WorkingDirCompletionProviderFactory()
  }
  schemaCompletion(RunConfigurationEnvFileKind) {
    EnvFileCompletionProviderFactory()
  }
  schemaCompletion(RunConfigurationPropertyKind) {
    RunConfigDefaultsProviderFactory()
  }
}

/* Reactive schema and defaults */

suspend fun collectConfigurationTypeSchema() {
  // collectLatest cancels an unfinished rebuild when a newer task list arrives, so an older list
  // cannot be committed after a newer one. This includes a rebuild still suspended in
  // collectDefaultValues.
  query(RunTaskSerializerDescriptionsQuery).collectLatest { tasks ->
    val schema = buildRunConfigSerialDescriptor(tasks)
    val defaults = collectDefaultValues(tasks)

    // Replaces the schema entity's descriptor and defaults in one transaction, so readers never
    // see a schema paired with defaults from another task list.
    change {
      RunConfigSchemaUpdater(schema, defaults)(this)
    }
  }
}

/**
 * Every description is built with fromV2 false and no modifier serializers, so
 * collectDefaultValues reads these tasks' defaults from the entity schema rather than from the
 * serializer.
 */
internal fun queryTaskSerializerDescriptions(): Query<List<TaskSerializerDescription>> = query {
  buildList {
    RunTaskEntity.all().forEach { task ->
      val config = task.runTaskData.value.schema.value
      val configSerializer = config.serializer

      add(TaskSerializerDescription(
        id = task.taskType.id,
        serializer = configSerializer,
        modifierSerializers = emptyList(),
        fromV2 = false))
    }
  }
}

/**
 * Produces task id to default values. If two descriptions share an id, associate keeps the later
 * one.
 */
private suspend fun collectDefaultValues(tasks: List<TaskSerializerDescription>): Map<String, Map<String, JsonElement>> {
  return tasks.associate { (id, serializer, modifierSerializers, fromV2) ->
    id to if (!fromV2) {
      // Suspends until an entity with this task type exists, so the whole rebuild can wait on a
      // task that has not yet appeared.
      val task = waitForNotNull { entity(RunTaskEntity.taskTypeAttr, TaskType(id)) }
      task.runTaskData.value.schema.value.defaultValues
    }
    else  {
      // Map plus with a list of pairs applies them in order. With base defaults {a=1} and
      // modifiers giving a=2 then a=3, the result is a=3.
      val defaultValues = getDefaults(serializer)
      defaultValues + modifierSerializers.flatMap {
        getDefaults(it).toList()
      }
    }
  }
}

/* Run config file updates */

suspend fun updateRunConfigFilesOnDescriptorChange() {
  // Null holders are dropped, so the product below emits nothing until a descriptor holder exists.
  val descriptorHolder = query {
    RunConfigSchemaDescriptorMapper(RunConfigSchemaSingletonProvider())
  }.mapNotNull {
    it
  }

  // Yields one pair per document for the current holder; a new holder or a new document produces
  // fresh matches for the collector.
  product(each(RunConfigDocumentEntity), descriptorHolder)
    .map { (runConfigDocument, descriptorHolder) ->
      runConfigDocument to descriptorHolder
    }
    .map(UpdateRunConfigFilesPairMapper)
    .matchesFlow()
    .collect(UpdateRunConfigFilesCollector(RunConfigSchemaUpdateCollector))
}

/**
 * Returns null only when the reader returns null. A missing or non-array configurations value
 * gives an empty list, and non-object entries are dropped. For
 * {"name":"x","configurations":[{},3]} the result is ("x", [{}]). A non-primitive or JSON null
 * name gives a null name.
 */
internal fun parseRunConfig(content: CharSequence, token: CancellationToken): Pair<String?, List<JsonObject>>? {
  val runConfig = readFleetJsonRunConfiguration(content, token) ?: return null
  val configName: String? = (runConfig["name"] as? JsonPrimitive)?.contentOrNull
  val configurations: List<JsonElement> = runConfig["configurations"]?.let { (it as? JsonArray) } ?: listOf()
  return configName to (configurations.filterIsInstance<JsonObject>())
}

/**
 * The outer class mirrors what parseRunConfig reads: an optional name and a required
 * configurations list whose elements are the sealed task descriptor.
 */
private fun buildRunConfigSerialDescriptor(tasks: List<TaskSerializerDescription>): SerialDescriptor {
  val taskDescriptor: SerialDescriptor = buildSealedSerialDescriptor("RunTask") {
    typeAnnotations = listOf(
      ConfigSchema(RunConfigurationTypeKind::class)
    )

    // Sorting fixes the case order regardless of entity order. Ids "python" and "gradle" always
    // yield gradle first, so equal task sets build identical descriptors.
    tasks.sortedBy { (id, _, _, _) -> id }.forEach { (id, serializer, modifiers, fromV2) ->
      case(id) {
        taskCase(fromV2, serializer, modifiers)
      }
    }

    // The type annotation marks the case discriminator with the type kind, while this annotation
    // marks each configuration object with the configuration kind. That is how type completion and
    // configuration completion attach to different parts.
    annotations = listOf(
      ConfigSchema(RunConfigurationKind::class)
    )
  }

  return buildClassSerialDescriptor("RunConfig") {
    element("name", String.serializer().descriptor, isOptional = true)
    element(elementName = "configurations", descriptor = listSerialDescriptor(taskDescriptor))
  }
}
