/*
 * Resolves the run configuration for a caret position and restarts configurations on the v1 run
 * path. It also holds deprecated v1 data keys and a contribution point for ad-hoc task providers.
 * runV1ConfigAtCaret first asks getTaskDescriptorsAtOffset, which reads a run-config JSON
 * document's syntax tree or else queries document services. If that yields nothing, it falls back
 * to the ad-hoc providers registered through adhocRunTaskProvider. A found configuration is
 * returned only when takesV1Path holds. stopAndRerunAsyncV1 aborts a live run node, then reruns
 * the configuration with the debug flag and metadata of its latest request or recent snapshot.
 */
package fleet.frontend.run.api

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.entityOnNonUniqueAttribute
import com.jetbrains.rhizomedb.exists

import fleet.api.SourcePosition
import fleet.api.parent
import fleet.api.workspace.document.MediaType
import fleet.com.jetbrains.lang.syntax.leafByOffset
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.documentFileEntity
import fleet.common.document.mediaType
import fleet.common.run.api.RunConfigEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.RunTaskRequestEntity
import fleet.common.run.api.debug
import fleet.common.run.api.getOrCreateRunTaskConfiguration
import fleet.common.run.api.location
import fleet.common.run.impl.RunConfigDocumentEntity
import fleet.common.run.impl.getRecentLink
import fleet.common.run.impl.test.RerunTestNodeContextEntity
import fleet.common.services.documentServices
import fleet.frontend.lang.astAtOffset
import fleet.frontend.run.api.v2.TaskTypeEntity
import fleet.frontend.run.impl.AdhocRunTaskProviderEntity
import fleet.frontend.run.impl.config.getParentRunConfig
import fleet.frontend.run.impl.config.getRunConfigName
import fleet.frontend.run.impl.config.property
import fleet.frontend.run.impl.v2.gotoPanel.runV2EnabledKey
import fleet.frontend.settings.queryFrontendSettings
import fleet.kernel.change
import fleet.kernel.shared
import fleet.kernel.withEntities
import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope
import fleet.language.json.parser.asJsonString
import fleet.protocol.run.RunTask
import fleet.protocol.run.RunTaskCollectorApi
import fleet.protocol.run.TaskDescriptor
import fleet.protocol.run.TaskType
import fleet.protocol.run.v2.TaskTypeId
import fleet.util.async.catching

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

import noria.model.LastAppearedDataKey

@Deprecated(message = "Part of run v1. Run v2 equivalents are RunTaskIdentifierDataKey and RunTasksResultDataKey")
val RunConfigDataKey = LastAppearedDataKey<RunConfigEntity>("run/run-config")

@Deprecated(message = "Part of run v1. Run v2 equivalent is LaunchEntityDataKey")
val RunNodeDataKey = LastAppearedDataKey<RunNodeEntity>("run/run-node")

@Deprecated(message = "Part of run v1. Use run v2 documentTaskProvider instead.")
typealias AdhocRunTaskProvider = suspend (DocumentEntity, offset: Long) -> RunTask?

@Deprecated(message = "Part of run v1. Use run v2 documentTaskProvider instead.")
@ContributionPoint
fun ContributionScope.adhocRunTaskProvider(mediaType: MediaType, priority: Int = 0, provider: suspend (DocumentEntity, offset: Long) -> RunTask?) {
  // Each call creates its own provider entity, so several providers for one media type coexist and
  // are ranked by priority only at lookup time.
  AdhocRunTaskProviderEntity.new {
    it[AdhocRunTaskProviderEntity.mediaTypeAttr] = mediaType
    it[AdhocRunTaskProviderEntity.priorityAttr] = priority
    it[AdhocRunTaskProviderEntity.providerAttr] = provider
  }
}

/**
 * Yields null when neither descriptors nor ad-hoc providers find a task at the offset, and also
 * when the found configuration belongs to the v2 path.
 */
suspend fun runV1ConfigAtCaret(editor: EditorEntity, position: SourcePosition): RunConfigEntity? {
  val document = editor.document
  return withEntities(document, editor) {
    // first attempt taking the first task descriptor at given offset
    // if not found, use ad-hoc provider to gather task descriptor
    var config = getTaskDescriptorsAtOffset(document, position.offset).firstOrNull()?.let { taskDescriptor ->
      getOrCreateConfigurationForDocument(taskDescriptor, document, position)
    }

    if (config == null) {
      val mediaType = document.mediaType ?: return@withEntities null
      // Providers are tried from highest priority down, so a priority 5 provider is asked before
      // one with the default 0.
      val providers = entities(AdhocRunTaskProviderEntity.mediaTypeAttr, mediaType)
                        ?.sortedByDescending(AdhocRunTaskProviderEntity::priority)
                      ?: return@withEntities null
      // The first provider returning a non-null RunTask wins, and later providers are never
      // called.
      val runTask = providers.firstNotNullOfOrNull { it.provider(document, position.offset) } ?: return@withEntities null
      // A task without its own location gets one resolved against the document file's parent
      // directory, or against the task's working dir when the document has no file entity.
      val location = runTask.location() ?: runTask.providedLocation(document.documentFileEntity?.fileAddress?.parent() ?: runTask.workingDir)
      config = getOrCreateRunTaskConfiguration(runTask, location, document)
    }

    config ?: return@withEntities null
    // otherwise null leaves the caret to the v2 path
    config.takeIf { it.takesV1Path() }
  }
}

/**
 * Whether this configuration takes the v1 path: only while run v2 is off or no v2 task type is
 * registered for its type id.
 */
fun RunConfigEntity.takesV1Path(): Boolean =
  !queryFrontendSettings(runV2EnabledKey) || entity(TaskTypeEntity.idAttr, TaskTypeId(type.id)) == null

suspend fun stopAndRerunAsyncV1(runNode: RunNodeEntity?, runConfig: RunConfigEntity) {
  // stop running node
  val latestRunTaskRequest = if (runNode != null && runNode.exists()) {
    change {
      shared {
        // Existence is checked again inside the transaction because the node may have been
        // retracted after the outer check.
        if (runNode.exists()) set(runNode, RunNodeEntity.statusAttr, RunNodeStatus.Aborted)
        // Rerun-test contexts started from this node are stopped too, so their runs do not outlive
        // the aborted node.
        entities(RerunTestNodeContextEntity.originalRunNodeEntityAttr, runNode).forEach {
          // stop context run if any
          it.runTaskRequestEntity.runConfigEntity?.stop(this)
        }
      }
    }
    // Picks one request pointing at the node, even if several requests share it.
    entityOnNonUniqueAttribute(RunTaskRequestEntity.runNodeEntityAttr, runNode)
  }
  else {
    // Without a live node, the request with the largest eid for this configuration is taken as the
    // latest.
    entities(RunTaskRequestEntity.runConfigEntityAttr, runConfig).maxByOrNull { it.eid }
  }
  val latestRunTask = latestRunTaskRequest?.runTask
  val recentRunTask = runConfig.getRecentLink()?.recent?.snapshot?.runTask

  // Values from the latest request win over the recent snapshot. When both are null, the rerun
  // uses debug false and empty metadata.
  val debug: Boolean? = latestRunTask?.debug ?: recentRunTask?.debug
  val metadata: Map<String, String>? = latestRunTask?.meta ?: recentRunTask?.meta

  runConfigNode(
    runConfig,
    withDebug = debug ?: false,
    origin = RunOrigin.RESTART,
    metadata = metadata ?: emptyMap()
  ) { runTaskRequestEntity ->
    runTaskRequestEntity[RunTaskRequestEntity.activateRunTabAttr] =
      runNode == null || !runNode.exists() // open run tab if this is the first run
  }
}

/**
 * A run-config document with a match short-circuits to a single descriptor. Otherwise every
 * collector service is queried concurrently, and results keep the service order because they are
 * awaited in list order.
 */
private suspend fun getTaskDescriptorsAtOffset(document: DocumentEntity, offset: Long): List<TaskDescriptor> = coroutineScope {
  val runConfigDocument = entity(RunConfigDocumentEntity.documentAttr, document)
  if (runConfigDocument != null) {
    getRunJsonTaskDescriptorAtOffset(runConfigDocument, offset)?.let {
      return@coroutineScope listOf(it)
    }
  }

  documentServices(RunTaskCollectorApi, document)
    .map { runTaskCollectorService ->
      async {
        // A failing service is logged and dropped, so it neither cancels the other queries nor
        // empties the result.
        catching { runTaskCollectorService.api.findRunTask(document.uid, offset) }
          .onFailure {
            Runner.logger.warn(it)
          }
          .getOrNull()?.let {
            TaskDescriptor(it.title, it.type)
          }
      }
    }
    .mapNotNull { it.await() }
}

/**
 * Walks from the leaf at the offset up to its enclosing run configuration and needs both a name
 * and a string "type" property. Any missing step returns null, and the caller then falls through
 * to the document services.
 */
internal suspend fun getRunJsonTaskDescriptorAtOffset(document: RunConfigDocumentEntity, offset: Long): TaskDescriptor? {
  val astContainer = document.document.astAtOffset(offset) ?: return null
  val tree = astContainer.getActualAst() ?: return null
  val rootNode = tree.root() ?: return null
  val node = rootNode.leafByOffset(offset) ?: return null
  val parentRunConfigurationNode = node.getParentRunConfig() ?: return null
  val name = parentRunConfigurationNode.getRunConfigName() ?: return null
  val property = parentRunConfigurationNode.property("type") ?: return null
  val jsString = property.valueNode?.let(::asJsonString) ?: return null
  return TaskDescriptor(name, TaskType(jsString))
}
