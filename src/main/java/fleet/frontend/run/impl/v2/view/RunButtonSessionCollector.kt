/*
 * Feeds a session's task results into shared gutter task state: the action context is read on the
 * Main dispatcher, the session's task flow for it is collected, and each result rebuilds the list.
 */
package fleet.frontend.run.impl.v2.view

import androidx.compose.runtime.MutableState
import fleet.frontend.run.api.v2.internal.GutterTask
import fleet.frontend.run.impl.v2.provider.TaskProviderSessionEntity
import fleet.frontend.run.impl.v2.provider.tasksFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import noria.ui.core.ActionContextCollector

internal class RunButtonSessionCollector(
  private val actionContextCollector: ActionContextCollector,
  private val tasksState: MutableState<List<GutterTask>?>,
) : suspend (CoroutineScope, TaskProviderSessionEntity) -> Unit {

  override suspend fun invoke(scope: CoroutineScope, session: TaskProviderSessionEntity) {
    val actionContext = withContext(Dispatchers.Main) { actionContextCollector.collectActionContext() }
    val tasksFlow = session.tasksFlow(actionContext)
    // A newer result cancels an unfinished update, including its waits.
    tasksFlow.collectLatest { runResult ->
      collectGutterTasks(tasksState, session, runResult)
    }
    // Stays suspended until cancelled, even after the flow completes.
    awaitCancellation()
  }
}
