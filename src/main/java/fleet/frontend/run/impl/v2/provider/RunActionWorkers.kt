/*
 * Keeps task provider sessions and relaunch task lists in sync with the database through three
 * reactive workers. One follows the visible editor of the last shown file view and keeps an
 * in-file provider session open for that document. The other two call maintainForRelaunch for
 * every reusable launch and for the most recent task. maintainForRelaunch restores the stored
 * provider context, opens a session for the selected task's provider and writes each tasks result
 * into a CurrentRelaunchTaskEntity for that launch.
 */
package fleet.frontend.run.impl.v2.provider

import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import fleet.common.run.api.v2.LaunchEntity
import fleet.common.run.api.v2.RunLaunchContextEntity
import fleet.frontend.run.api.v2.TaskProviderContext
import fleet.frontend.run.api.v2.TaskProviderContextEntity
import fleet.frontend.run.api.v2.TaskProviderEntity
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.collectLatest
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.map
import fleet.kernel.rete.mapNotNull
import fleet.kernel.rete.matchesFlow
import fleet.kernel.rete.queryNotNull
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.conflate
import com.jetbrains.rhizomedb.takeIfExists
import fleet.api.LocationInFile
import fleet.common.document.EditorEntity
import fleet.common.document.location
import fleet.common.run.impl.v2.RecentTaskEntity
import fleet.frontend.editor.editorLayouts
import fleet.frontend.layout.lastShownView
import fleet.frontend.navigation.fileViewId
import fleet.kernel.rete.Match
import fleet.kernel.rete.withMatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.FlowCollector

fun ContributionScope.runActionWorkers() {
  worker(::watchCurrentFile)
  worker(::watchLaunchEntities)
  worker(::watchLatestRecentTaskEntity)
}

private suspend fun watchCurrentFile() {
  // collectLatest cancels the running session block whenever a new location arrives, so at most
  // one in-file session is held at a time.
  queryNotNull(currentFileQuery)
    .filter(currentFileFilter)
    .map(currentFileMapper)
    .collectLatest { currentDocument ->
      withTaskProviderSession(
        TaskProviderContext.IN_FILE,
        currentDocument,
        currentFileSession
      )
    }
}

private suspend fun watchLaunchEntities() {
  // launchOnEach starts one coroutine per matching launch entity and treats each one as a
  // RunLaunchContextEntity.
  LaunchEntity.each()
    .filter(launchEntityFilter)
    .launchOnEach { launchEntity ->
      (launchEntity as RunLaunchContextEntity).maintainForRelaunch()
    }
}

private suspend fun watchLatestRecentTaskEntity() {
  // collect handles matches one at a time, and conflate keeps only the newest pending match. If
  // the most recent task changes several times during one run, only the last change is handled
  // next.
  queryNotNull(recentTaskQuery)
    .matchesFlow()
    .conflate()
    .collect(recentTaskCollector)
}

private suspend fun RunLaunchContextEntity.maintainForRelaunch() {
  queryNotNull {
    // Once the launch entity is gone the query yields null, so no further context is read from it.
    if (exists(this@maintainForRelaunch)) {
      entity(TaskProviderContextEntity.contextIdAttr, this@maintainForRelaunch.context.providerContextId)
    }
    else null
  }.mapNotNull { providerContextEntity ->
    runCatching {
      // The stored context is read with the provider context's serializer. A failure, or a null
      // value through the as Any cast, makes runCatching give null, and mapNotNull drops it, so no
      // session opens for that context.
      context.providerContextValue.get(providerContextEntity.serializer) as Any
    }.map { providerContextEntity.reify() to it }.getOrNull()
  }.collectLatest { (rehydratedProviderContext, rehydratedProviderContextValue) ->
    withTaskProviderSession(
      queryNotNull {
        if (exists(this@maintainForRelaunch)) {
          entity(TaskProviderEntity.idAttr, context.selectedTaskId.providerId)
        }
        else null
      },
      rehydratedProviderContext,
      rehydratedProviderContextValue
    ) { taskProviderSession ->
      taskProviderSession.tasksFlow(runTasksContext = context.runTasksContext).collectLatest { runTasksResult ->
        change {
          // The upsert is keyed by the launch context entity, so each launch keeps one record
          // whose tasks result is replaced on every tasksFlow emission.
          upsert(CurrentRelaunchTaskEntity, CurrentRelaunchTaskEntity.launchContextEntityAttr, this@maintainForRelaunch) { entity ->
            entity.set(CurrentRelaunchTaskEntity.tasksResultAttr, runTasksResult)
          }
        }
      }
    }
  }
}

/** The editor of the last shown file view, if any. */
private val currentFileQuery: () -> EditorEntity? = {
  lastShownView(fileViewId)?.let { editorLayouts(it) }?.firstOrNull()?.takeIfExists()?.editor
}

/** Only a visible editor makes its file the current one. */
private val currentFileFilter: (EditorEntity) -> Boolean = { it.visible }

/** The whole file of the editor's document. */
private val currentFileMapper: (EditorEntity) -> LocationInFile = { it.document.location() }

/** Marks the session as the current file's one; the mark goes with the session. */
private val currentFileSession: suspend CoroutineScope.(TaskProviderSessionEntity) -> Unit = { session ->
  change {
    // Each session gets a new record. awaitCancellation keeps the block open until collectLatest
    // cancels it for the next file.
    new(CurrentFileSessionEntity) { it[CurrentFileSessionEntity.sessionAttr] = session }
  }
  awaitCancellation()
}

/** Only a launch that can run again gets a relaunch record. */
private val launchEntityFilter: (LaunchEntity) -> Boolean = { it.context.isReusable }

/** The most recent of the recent tasks. */
private val recentTaskQuery: () -> RecentTaskEntity? = { RecentTaskEntity.all().maxByOrNull { it.order } }

/** Keeps a relaunch record for the most recent task while it stays the most recent. */
private val recentTaskCollector = FlowCollector<Match<RecentTaskEntity>> { match ->
  withMatch(match) { it.maintainForRelaunch() }
}
