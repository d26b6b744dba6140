/*
 * Keeps tasksState filled with the gutter tasks that task providers offer for one document
 * position. It opens a provider session at the offset. On each patch it forwards the patch's
 * events to the action context collector and rebuilds the whole task list from the session
 * results. It never returns normally: the loop runs until the coroutine is cancelled or a call
 * throws.
 */
package fleet.frontend.run.impl.v2.view

import androidx.compose.runtime.MutableState
import fleet.common.document.DocumentEntity
import fleet.common.document.SourcePosition
import fleet.frontend.editor.components.RunGutterWidget
import fleet.frontend.run.api.v2.TaskProviderContext
import fleet.frontend.run.api.v2.internal.GutterTask
import fleet.frontend.run.impl.v2.provider.withTaskProviderSession
import fleet.kernel.rete.map
import fleet.kernel.rete.queryMany
import fleet.kernel.rete.queryNotNull
import fleet.kernel.withEntities
import noria.ui.core.ActionContextCollector

internal suspend fun runGutterButtonV2Tasks(
  tasksState: MutableState<List<GutterTask>?>,
  document: DocumentEntity,
  offset: Long,
  gutterWidget: RunGutterWidget,
  actionContextCollector: ActionContextCollector,
) {
  // An empty list from an earlier run is reset to null, the state that means tasks are still being
  // collected. The popup then shows loading, and a click defers its launch.
  if (tasksState.value.isNullOrEmpty()) {
    tasksState.value = null
  }
  withEntities(document) {
    // Restrict to the widget's provider when one is known, otherwise query all providers
    val providersQueryComposed = run {
      val executionData = gutterWidget.executionData
      val providersQuery =
        if (executionData != null) {
          val providerId = executionData.providerId
          if (providerId != null) {
            // If this yields null, the query over all providers is used instead.
            queryNotNull { providerQuery(providerId) }
              ?: queryMany(allProvidersQuery).map(providerMapper)
          } else {
            queryMany(allProvidersQuery).map(providerMapper)
          }
        } else {
          queryMany(allProvidersQuery).map(providerMapper)
        }
      providersQuery
    }

    withTaskProviderSession(
      query =
        providersQueryComposed,
      providerContext =
        TaskProviderContext.IN_FILE,
      contextValue =
        SourcePosition(document, offset),
    ) { session ->
      while (true) {
        // Suspends until the session has a new patch.
        val modelPatch = session.awaitPatch()
        GutterTaskCollector.withTaskFlowCollector(onValue = { eventPatch ->
          actionContextCollector.patch(patchModel(eventPatch))
        }) {
          modelPatch(Id(SidePanelId))
        }
        // The list is replaced on each patch, not merged, and each provider task keeps only its
        // task and ref.
        tasksState.value =
          session.results
            .asSequence()
            .flatMap { result -> buildGutterTaskList(result) }
            .map { providerTask ->
              GutterTask(
                task = providerTask.task,
                ref = providerTask.ref,
              )
            }
            .toList()
      }
    }
  }
}
