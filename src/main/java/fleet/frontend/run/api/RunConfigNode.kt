package fleet.frontend.run.api

import com.jetbrains.rhizomedb.EntityBuilder
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists

import fleet.api.BackendProgress
import fleet.api.BuildProgressId
import fleet.api.FileDescriptor
import fleet.api.IOError
import fleet.api.RpcResult
import fleet.api.SourcePosition
import fleet.api.parent
import fleet.common.document.DocumentEntity
import fleet.common.document.documentFileEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.DocumentBasedRunConfigEntity
import fleet.common.run.api.ProvidedRunConfigEntity
import fleet.common.run.api.RunConfigEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.RunTaskConfigEntity
import fleet.common.run.api.RunTaskRequestEntity
import fleet.common.run.api.SharedRunNodeIdentity
import fleet.common.run.api.isTerminal
import fleet.common.run.api.withLocation
import fleet.common.run.impl.ConfigurationComposition
import fleet.common.run.impl.RecentRunConfig
import fleet.common.run.impl.RecentRunConfigLinkEntity
import fleet.common.run.impl.RunSnapshot
import fleet.common.run.impl.configId
import fleet.common.services.documentServices
import fleet.frontend.run.impl.RunTabEntity
import fleet.frontend.run.impl.config.DocumentConfigEntryEntity
import fleet.frontend.run.impl.config.ParsingException
import fleet.frontend.run.impl.config.showNotification
import kotlinx.coroutines.currentCoroutineContext
import fleet.kernel.plugins.PluginScope
import fleet.frontend.run.impl.config.toRunTask
import fleet.kernel.SharedChangeScope
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.shared
import fleet.kernel.waitFor
import fleet.protocol.run.RunTask
import fleet.protocol.run.RunTaskCollectorApi
import fleet.protocol.run.TaskDescriptor
import fleet.util.UID
import fleet.util.async.catching

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.windowManager

/** How long a back end may take to give the task of a provided configuration (it may wait for smart mode). */
private const val PROVIDED_RUN_TASK_TIMEOUT_MS = 30_000L

/**
 * Runs [node] (v1): makes its task, with [withDebug] and [metadata] in the task's meta, and asks the
 * back end to run it with a [RunTaskRequestEntity], which [builder] may complete. The task type's
 * [RunVisibilityModifier] decides whether the run tab opens and the run goes to the recents. Unless
 * the task allows parallel runs, the configuration's runs that are not over are stopped first.
 * @return true once the run has started; false when there is no task to run or it could not start.
 */
suspend fun runConfigNode(
  node: RunConfigEntity,
  withDebug: Boolean,
  origin: RunOrigin,
  metadata: Map<String, String> = emptyMap(),
  builder: (EntityBuilder.Target<RunTaskRequestEntity>) -> Unit = {},
): Boolean {
  val title = node.name
  val runNode = withRunProgress(title) {
    val runTask = try {
      node.runTask(windowManager()) ?: return@withRunProgress null
    }
    catch (e: ParsingException) {
      // an invalid run.json entry is shown with a way to edit it
      val pluginScope = currentCoroutineContext()[PluginScope]
      if (node is DocumentBasedRunConfigEntity && pluginScope != null) {
        e.showNotification(node, pluginScope)
        return@withRunProgress null
      }
      return@withRunProgress RpcResult.Err(IOError(e.message ?: "Invalid configuration '$title'"))
    }
    val task = runTask.copy(meta = runTask.meta + metadata + ("debug" to withDebug.toString()))
    val visibility = entity(RunVisibilityModifierEntity.taskTypeAttr, task.type)?.modifier
    if (!task.allowParallelRun) {
      // a task that may not run in parallel stops its runs that are not over first
      val running = entities(RunTaskRequestEntity.runConfigEntityAttr, node).mapNotNull { it.runNodeEntity }.filterNot { RunTaskNodeFinished(it)() }
      if (running.isNotEmpty()) {
        change { shared(StopConfigNodeShared(node)) }
        running.forEach { waitFor(RunTaskNodeFinished(it)) }
      }
    }
    Runner.logger.info { "Running '$title' (${task.type}) from $origin" }
    val request = change {
      shared {
        if (!node.exists()) return@shared null
        if (visibility?.addToRecents(task) != false) {
          upsert(RecentRunConfigLinkEntity, RecentRunConfigLinkEntity.configAttr, node) {
            it[RecentRunConfigLinkEntity.recentAttr] = RecentRunConfig(System.currentTimeMillis(), RunSnapshot(task))
          }
        }
        new(RunTaskRequestEntity) {
          it[RunTaskRequestEntity.runTaskAttr] = task
          it[RunTaskRequestEntity.runConfigEntityAttr] = node
          it[RunTaskRequestEntity.activateRunTabAttr] = true
          builder(this)
          if (visibility?.showRunTab(task) == false) it[RunTaskRequestEntity.activateRunTabAttr] = false
        }
      }
    } ?: return@withRunProgress null
    waitFor { !request.exists() || request.runNodeEntity != null }
    request.takeIf { it.exists() }?.runNodeEntity?.let { RpcResult.Ok(it) }
    ?: RpcResult.Err(IOError("The run request of '$title' was dropped"))
  }
  return runNode != null
}

/**
 * Shows a progress while [body] starts a run titled [title]: the progress goes when it is done, a
 * canceled one takes the started node with it, and an error is shown as a notification.
 * @return the started node; null when nothing was started.
 */
private suspend fun withRunProgress(title: String, body: suspend () -> RpcResult<RunNodeEntity, IOError>?): RunNodeEntity? {
  val progressEntity = change(RunProgressEntityCreator(BackendProgress(BuildProgressId(UID.random().id), "Starting '$title'")))
  val result = try {
    body()
  }
  catch (e: Throwable) {
    withContext(NonCancellable) { change { if (progressEntity.exists()) delete(progressEntity) } }
    throw e
  }
  return when (result) {
    null -> {
      change { if (progressEntity.exists()) delete(progressEntity) }
      null
    }
    is RpcResult.Ok -> {
      change(WithRunProgressChange(progressEntity, result))
      result.value.takeIf { it.exists() }
    }
    is RpcResult.Err -> {
      change(WithRunProgressErrorNotification(progressEntity, result.error, title))
      null
    }
  }
}

/** The task [this] runs; null when a provided configuration gives none. Throws [ParsingException] for an invalid run.json entry. */
internal suspend fun RunConfigEntity.runTask(windowManager: WindowManager?): RunTask? = when (this) {
  is RunTaskConfigEntity -> runTask
  is DocumentBasedRunConfigEntity -> parseRunTask(this, emptySet(), windowManager)
  is ProvidedRunConfigEntity -> fetchProvidedRunTask(this)
  else -> null
}

/**
 * Asks the document's run task collectors for the task at the configuration's location. A back end
 * that does not answer in time (it waits for smart mode) gets a smart mode timeout notification.
 */
private suspend fun fetchProvidedRunTask(config: ProvidedRunConfigEntity): RunTask? {
  val location = config.location as? SourcePosition ?: return null
  val uid = (location.sourceDocument as? FileDescriptor.Document)?.uid ?: return null
  val document = entity(DocumentEntity.uidAttr, uid) ?: return null
  val runTask = withTimeoutOrNull(PROVIDED_RUN_TASK_TIMEOUT_MS) {
    documentServices(RunTaskCollectorApi, document).firstNotNullOfOrNull { service ->
      catching { service.api.findRunTask(uid, location.offset) }
        .onFailure { Runner.logger.warn(it) { "Run task collector failed" } }
        .getOrNull()
        ?.takeIf { it.type == config.type }
    }
  }
  if (runTask == null) {
    change(FetchProvidedRunTaskChange())
    return null
  }
  return runTask.withLocation(config.sharedProjectRootEntity)
}

/** The task of a run.json configuration, with [dependencyOf] the configurations that depend on it. */
fun parseRunTask(config: DocumentBasedRunConfigEntity, dependencyOf: Set<String>, windowManager: WindowManager?): RunTask {
  val entry = entity(DocumentConfigEntryEntity.idAttr, configId(config))
              ?: throw ParsingException("Configuration '${config.name}' is not valid")
  return entry.config.toRunTask(entry.runDocument, dependencyOf, windowManager)
}

/** Stops the runs of this configuration that are not over. */
fun RunConfigEntity.stop(shared: SharedChangeScope) {
  entities(RunTaskRequestEntity.runConfigEntityAttr, this).mapNotNull { it.runNodeEntity }
    .filter { it.exists() && !it.status.isTerminal() }
    .forEach { shared.set(it, RunNodeEntity.statusAttr, RunNodeStatus.Aborted) }
}

/** Whether the task type's enabler lets this configuration run. */
val RunConfigEntity.isEnabled: Boolean
  get() = type.enabler().isEnabled(this)

/**
 * The project root this configuration runs in: the one it was provided or made for, or for a run.json
 * configuration the root at the folder that holds `.fleet/run.json`; null when there is none or
 * several.
 */
fun RunConfigEntity.singleSharedProjectRoot(): SharedProjectRootEntity? = when (this) {
  is ProvidedRunConfigEntity -> sharedProjectRootEntity
  is RunTaskConfigEntity -> sharedProjectRootEntity
  is DocumentBasedRunConfigEntity -> groupEntity.runDocument.document.documentFileEntity?.fileAddress?.parent()?.parent()
    ?.let { entities(SharedProjectRootEntity.fileAddressAttr, it).singleOrNull() }
  else -> null
}

/** The configuration provided for [taskDescriptor] that the document shows. */
fun DocumentEntity.lookupProvidedRunConfig(taskDescriptor: TaskDescriptor): ProvidedRunConfigEntity? =
  entities(ConfigurationComposition.ownerAttr, this).map { it.runConfiguration }
    .firstOrNull { it.exists() && it.name == taskDescriptor.name }

/** The configuration of [taskDescriptor] at [sourcePosition] of [document], made if there is none yet. */
suspend fun getOrCreateConfigurationForDocument(
  taskDescriptor: TaskDescriptor,
  document: DocumentEntity,
  sourcePosition: SourcePosition,
): RunConfigEntity =
  change { shared(GetOrCreateConfigurationForDocumentShared(document, taskDescriptor, sourcePosition)) }

/** Keeps a run tab for every run node identity (the newest run of a configuration). */
suspend fun createLayoutForRunNodeEntities() {
  each(SharedRunNodeIdentity).launchOnEach { identity ->
    change {
      if (identity.exists() && entity(RunTabEntity.RunNodeIdentityAttr, identity) == null) {
        new(RunTabEntity) { it[RunTabEntity.RunNodeIdentityAttr] = identity }
      }
    }
  }
}
