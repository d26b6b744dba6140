package fleet.frontend.run.impl.v2.view

import androidx.compose.runtime.MutableState
import fleet.frontend.run.api.v2.internal.GutterTask
import fleet.frontend.run.api.v2.internal.RunTaskState
import fleet.frontend.run.api.v2.internal.RunTasksResult
import fleet.frontend.run.impl.v2.provider.TaskProviderSessionEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * When no tasks are reported, waits (with a timeout) until all task providers of the session have started,
 * delays a bit more if tasks are already shown, and then publishes the new gutter task list.
 */
internal suspend fun collectGutterTasks(
  tasksState: MutableState<List<GutterTask>?>,
  session: TaskProviderSessionEntity,
  runResult: RunTasksResult<*>,
) {
  // When no tasks are reported yet, await for the session providers to be started
  if (runResult.tasks.isEmpty()) {
    // If providers haven't all started within 5 s, the empty list is published anyway.
    withTimeoutOrNull(5000L) {
      awaitSessionStart(session)
    }

    // Delay before replacing the tasks that are already shown
    if (!tasksState.value.isNullOrEmpty()) {
      // Shown tasks stay up to 7 s before an empty list replaces them: 5 s timeout plus 2 s.
      delay(2000)
    }
  }

  // Switch to the Main dispatcher before modifying the state
  withContext(Dispatchers.Main) {
    // Writes to the state happen only on Main.
    tasksState.value = buildGutterTaskList(runResult)
  }
}

/** The tasks of [runResult] a gutter button offers: all but those that run only as dependencies, by id. */
internal fun buildGutterTaskList(runResult: RunTasksResult<*>): List<GutterTask> =
  runResult.tasks.values
    .filter { (it.noExplicitModifiersValue as? RunTaskState.Succeed)?.isStandalone != false }
    .sortedBy { it.taskIdentifier.descriptor.id }
    .map { GutterTask(it, runResult) }
