/*
 * Registers a task provider for in-file locations that opens the text document and offers tasks
 * only when its media type is in the given list. Initial tasks come from one provider call. A flow
 * then watches the document's text and location and re-runs the provider after each settled
 * change.
 */
package fleet.frontend.run.api.v2

import com.jetbrains.rhizomedb.takeIfExists
import fleet.api.LocationInFile
import fleet.api.workspace.document.MediaType
import fleet.common.document.DocumentEntity
import fleet.common.document.location
import fleet.common.document.mediaType
import fleet.common.util.hardReset
import fleet.common.util.rebase
import fleet.frontend.navigation.openTextDocument
import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.queryNotNull
import fleet.protocol.run.v2.TaskDescriptor
import fleet.protocol.run.v2.TaskProviderId
import fleet.util.async.catching
import fleet.util.async.resource
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce

@ContributionPoint
fun ContributionScope.documentTaskProvider(id: String, mediaTypes: Array<MediaType>, priority: Int = TaskProviderPriorities.DEFAULT, provider: suspend (document: DocumentEntity, loc: LocationInFile) -> Map<TaskDescriptor, ProvidedTask>) {
  taskProvider(TaskProviderId(id)) {
    this.priority = priority
    provides(TaskProviderContext.IN_FILE) { loc ->
      resource { cc ->
        openTextDocument(loc.file) { document ->
          if (document.mediaType !in mediaTypes) {
            // A null result makes the elvis below fall back to TasksSubscription.EMPTY.
            return@openTextDocument null
          }

          cc(TasksSubscription(provider(document, loc), channelFlow {
            // Carries each rebased location into the next change, so every rebase starts from the
            // previous result.
            var latestLoc = loc
            // Emits only while the document still exists; debounce(3000) waits for three seconds
            // of quiet, so a burst of edits yields one provider call.
            val queryFlow = queryNotNull {
              document.takeIfExists()?.let { Triple(it, it.text, it.location()) }
            }.asValuesFlow().debounce(3000)
            // collectLatest cancels a provider call still running when a newer state arrives.
            queryFlow.collectLatest { state ->
              // follow document edits; fall back to a hard reset when the location can't be rebased
              latestLoc = catching { latestLoc.rebase() }.getOrElse { latestLoc.hardReset() }
              // Clear goes first so that tasks from the earlier run are dropped before the fresh
              // set is put.
              send(listOf(TaskUpdate.Clear) + provider(state.first, latestLoc).map { TaskUpdate.Put(it.key, it.value) })
            }
          }))
        } ?: cc(TasksSubscription.EMPTY)
      }
    }
  }
}
