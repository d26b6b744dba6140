/*
 * Builds a live per-entity view of run tasks and shows the confirmation dialog for deleting a run
 * configuration. In the tasks flow, one coroutine per matched entity opens a task provider session
 * and writes each tasks result into a shared map held in a state flow. Those coroutines update the
 * map concurrently, so every write is a compare-and-set retry. The delete dialog first closes open
 * goto panel dialogs, then runs the deletion callback only on confirmation.
 */
package fleet.frontend.run.impl.v2

import com.jetbrains.rhizomedb.Entity
import fleet.common.log
import fleet.common.run.api.v2.RunContextDomain
import fleet.common.run.api.v2.TaskIdentifier
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.layout.showAlertDialog
import fleet.frontend.layout.shownDialogs
import fleet.frontend.run.api.v2.TaskProviderContext
import fleet.frontend.run.api.v2.TaskProviderEntity
import fleet.frontend.run.api.v2.internal.RunTasksResult
import fleet.frontend.run.impl.RunConfigReports
import fleet.frontend.run.impl.v2.provider.tasksFlow
import fleet.frontend.run.impl.v2.provider.withTaskProviderSession
import fleet.frontend.ui.gotoPanel.gotoPanelDialogKey
import fleet.kernel.change
import fleet.kernel.rete.Query
import fleet.kernel.rete.launchOnEach
import fleet.util.async.use
import fleet.util.openmap.SerializableOpenMap
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import noria.model.ActionContext
import noria.model.FocusDataKey
import noria.model.Requirement
import noria.ui.components.AlertDialogAction
import noria.ui.components.AlertDialogActionType

/**
 * The when has no else branch, so it compiles only while Required and Optional are the only
 * subtypes of Requirement.
 */
val Requirement<*>.key: FocusDataKey<*, *>
  get() {
    return when (this) {
      is Requirement.Required -> {
        this.key
      }
      is Requirement.Optional -> {
        this.key
      }
    }
  }

/**
 * Emits a map from every entity matched by the query to the latest tasks result of its task provider session;
 * an entity's entry is dropped once it leaves the query.
 */
internal inline fun <E : Entity, T : Any> Query<out E>.eachEntityBasedTasksFlow(
  actionContext: ActionContext,
  crossinline runContextBuilder: (E) -> Map<TaskIdentifier, SerializableOpenMap<RunContextDomain>> = { emptyMap() },
  crossinline providerBuilder: suspend (E) -> Triple<Query<TaskProviderEntity>, TaskProviderContext<T>, T>,
): Flow<Map<E, RunTasksResult<T>>> =
  flow<Map<E, RunTasksResult<T>>> {
    // The collector sees only the latest map snapshot, so rapid updates from several entities may
    // be merged.
    val state: MutableStateFlow<Map<E, RunTasksResult<T>>> = MutableStateFlow(emptyMap())
    coroutineScope {
      // A state flow never completes, so the emitAll that this job wraps runs until the downstream
      // collector is cancelled.
      launch {
        this@eachEntityBasedTasksFlow.launchOnEach { entity ->
          coroutineContext.job.invokeOnCompletion {
            do {
              val old = state.value
              // Retry until no other entity coroutine changed the map between this read and the
              // write.
              val new = old - entity
            }
            while (!state.compareAndSet(old, new))
          }
          val (providerQuery, context, contextValue) = providerBuilder(entity)
          withTaskProviderSession(providerQuery, context, contextValue) { session ->
            session.tasksFlow(actionContext, runContextBuilder(entity)).collectLatest { res ->
              do {
                val old = state.value
                // Each new result replaces this entity's previous entry; collectLatest abandons
                // handling of an older result once a newer one arrives.
                val new = old + (entity to (res as RunTasksResult<T>))
              }
              while (!state.compareAndSet(old, new))
            }
          }
        }
      }.use { emitAll(state) }
    }
  }

internal suspend inline fun gotoRunDeleteDialog(title: String, onDelete: suspend () -> Unit) {
  // Goto panel dialogs are deleted before the alert opens, so it is not shown alongside them.
  change {
    for (dialog in shownDialogs(gotoPanelDialogKey)) {
      delete(dialog)
    }
  }
  val message = "Do you want to delete run configuration `${title}`?"
  val window = lastFocusedWindow()
  val actions = arrayOf(AlertDialogAction.Cancel(), AlertDialogAction.Confirm("Delete", true))
  val response = showAlertDialog("Delete Run Configuration", message, window, actions)
  // Cancel or any other response leaves the configuration untouched and logs nothing.
  if (response.type == AlertDialogActionType.Confirm) {
    log(RunConfigReports.configDeletedEvent)
    onDelete()
  }
}
