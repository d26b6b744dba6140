/*
 * Keeps a persisted list of recently launched tasks and turns it into live task results.
 * recordRecentTask upserts one entry per task identifier and trims the list to a host-configured
 * size. A background worker polls each entry with growing delays and rewrites its stored
 * provider-context value whenever re-encoding changes it. recentTasksFlow resolves each entry's
 * provider and context, opens a provider session, and emits a map from entry to its latest result.
 * deleteDotAction removes an entry from inside a delete-dialog callback.
 */
package fleet.frontend.run.impl.v2

import com.jetbrains.rhizomedb.entity
import fleet.common.currentWorkspace
import fleet.common.run.api.v2.LaunchUID
import fleet.common.run.api.v2.RunLaunchContextEntity
import fleet.common.run.impl.recentConfigurationsSize
import fleet.common.run.impl.v2.RecentTaskEntity
import fleet.common.run.impl.v2.trimRecentConfigs
import fleet.common.settings.queryHostSettings
import fleet.common.workspaceDbStorageKey
import fleet.frontend.localHostId
import fleet.frontend.run.api.v2.TaskProviderContextEntity
import fleet.frontend.run.api.v2.TaskProviderEntity
import fleet.frontend.run.api.v2.internal.RunTasksResult
import fleet.frontend.run.impl.RunGotoActionIds
import fleet.frontend.run.impl.v2.gotoPanel.runV2EnabledKey
import fleet.frontend.run.impl.v2.provider.tasksFlow
import fleet.frontend.run.impl.v2.provider.withTaskProviderSession
import fleet.frontend.settings.queryFrontendSettings
import fleet.kernel.Durable
import fleet.kernel.change
import fleet.kernel.shared
import fleet.kernel.saga
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.queryNotNull
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.kernel.waitForNotNull
import fleet.util.async.catching
import fleet.util.async.use
import fleet.util.openmap.SerializedValue
import fleet.util.async.DelayStrategy
import kotlinx.coroutines.delay
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.serialization.KSerializer
import noria.model.Action
import noria.model.ActionContext
import noria.model.buildAction
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

/**
 * Holds the logger used when a stored recent-task context cannot be decoded.
 */
private object RecentTasks {
  val logger: KLogger = KLoggers.logger(RecentTasks::class)
}


private const val minDelay = 500L

/**
 * Backoff that lengthens the pause between re-encode checks while an entry's stored value stays
 * unchanged.
 */
private val delayStrategy: DelayStrategy = DelayStrategy.exponential(minDelay, 15000)

fun ContributionScope.recentTasksWorker() {
  worker(::maintainRecentTasks)
}

private suspend fun maintainRecentTasks() {
  // One polling loop runs for each recent-task entity, and isActive ends the loop when that
  // coroutine is cancelled.
  RecentTaskEntity.each().launchOnEach { recent ->
    var curDelay = minDelay

    while (isActive) {
      delay(curDelay)
      // The delay grows after every pass and is reset to minDelay only when a rewrite happens, so
      // an entry whose encoding keeps changing is checked again quickly.
      curDelay = delayStrategy.nextDelay(curDelay)

      val contextIdAttr = TaskProviderContextEntity.contextIdAttr
      val contextEntity = contextIdAttr.entity(recent.context.providerContextId)

      // If the provider context is not registered yet, there is no serializer to use, so this pass
      // is skipped and retried after the next, longer delay.
      if (contextEntity != null) {
        val serializer = contextEntity.serializer

        // Re-encode the stored context value and persist it when its serialized form changed
        catching {
          // A decode or encode failure is absorbed by catching, which leaves the stored value as
          // it is and keeps the loop polling.
          val value = recent.context.providerContextValue.get(serializer)
          val reEncoded = SerializedValue.fromDeserializedValue(value, serializer as KSerializer<Any?>)

          if (reEncoded != recent.context.providerContextValue) {
            curDelay = minDelay
            change {
              set(recent,
                  RunLaunchContextEntity.contextAttr,
                  recent.context.copy(providerContextValue = reEncoded))
            }
          }
        }
      }
    }
  }
}


/**
 * Records a launch as the newest use of its task. Because the upsert is keyed by task identifier,
 * relaunching the same task updates its existing entry instead of adding a duplicate. The order
 * attribute is set to the current time in milliseconds.
 */
suspend fun recordRecentTask(launchContext: LaunchContext<*>, uid: LaunchUID) {
  // Without a current workspace, the list-size setting is read for the local host.
  val hostId = currentWorkspace()?.workspaceHostId ?: localHostId
  val recentTasksSize = queryHostSettings(hostId, recentConfigurationsSize)
  change {
    shared {
      val key = RecentTaskEntity.taskIdentifierAttr
      RecentTaskEntity.upsert(key, launchContext.selectedTaskId) { e ->
        e.set(RecentTaskEntity.orderAttr, System.currentTimeMillis())
        e.set(RunLaunchContextEntity.contextAttr, launchContext.toSerializable())
        e.set(RecentTaskEntity.launchUidAttr, uid)
        e.set(Durable.storageKeyAttr, workspaceDbStorageKey)
      }
      // Trimming in the same shared change as the upsert applies the new entry and the size limit
      // together.
      trimRecentConfigs(recentTasksSize)
    }
  }
}


/**
 * When run v2 is disabled, the function returns a single empty map. The setting is read once, when
 * the function is called.
 */
fun recentTasksFlow(actionContext: ActionContext): Flow<Map<RecentTaskEntity, RunTasksResult<*>>> {
  if (!queryFrontendSettings(runV2EnabledKey)) {
    return flowOf(emptyMap())
  }
  // The result is filtered at the end to hide entries whose identifier is absent from their
  // provider's task map; for example, an entry for task C is dropped when the result holds only A
  // and B.
  return flow {
    val recentTasksFlow: MutableStateFlow<Map<RecentTaskEntity, RunTasksResult<*>>> = MutableStateFlow(emptyMap())

    coroutineScope {
      val launchEachJob = launch {
        RecentTaskEntity.each().launchOnEach { recentTask ->
          coroutineContext.job.invokeOnCompletion {
            recentTasksFlow.update { it - recentTask }
          }
          val providerId = recentTask.taskIdentifier.providerId
          val providerQuery = queryNotNull {
            TaskProviderEntity.idAttr.entity(providerId)
          }

          // Suspends until the provider context entity exists, because its serializer is needed to
          // decode the stored value.
          val runContext = waitForNotNull {
            TaskProviderContextEntity.contextIdAttr
              .entity(recentTask.context.providerContextId)
          }

          // A value that fails to decode is logged at debug level and turns into null, which
          // waitForNotNull treats as not yet available.
          val contextValue = waitForNotNull {
            try {
              recentTask.context.providerContextValue.get(runContext.serializer)
            }
            catch (e: Throwable) {
              RecentTasks.logger.debug(e) { "Failed to deserialize recent task provider context ${runContext.contextId} with value ${recentTask.context.providerContextValue}" }
              null
            }
          }

          // collectLatest stores only the newest result for each entry, replacing the previous one
          // in the map.
          withTaskProviderSession(providerQuery, runContext.reify(), contextValue) { session ->
            session.tasksFlow(actionContext, recentTask.context.runTasksContext).collectLatest { res ->
              recentTasksFlow.update { it + (recentTask to res) }
            }
          }
        }
      }
      launchEachJob.use {
        emitAll(recentTasksFlow)
      }
    }
  }.map { res ->
    res.filter { (key, value) -> value.tasks.containsKey(key.taskIdentifier) }
  }
}

/**
 * The deletion runs in a saga on the plugin scope. The entity is deleted, in a shared change, only
 * inside the callback given to the delete dialog.
 */
fun RecentTaskEntity.deleteDotAction(title: String, pluginScope: PluginScope): Action {
  val recentEntity = this
  return buildAction(RunGotoActionIds.DeleteRunConfig.id, "Delete from Recents…") {
    callback {
      pluginScope.saga(recentEntity) {
        gotoRunDeleteDialog(title) {
          change {
            shared {
              recentEntity.delete()
            }
          }
        }
      }
    }
  }
}
