/*
 * Feeds a channel with run-task list items for the last document. Each document location opens an
 * IN_FILE task provider session. Each result from the highest-priority provider is filtered,
 * ordered by descriptor id, and wrapped as items whose presentation copy carries "Run Current
 * File" and the task's title.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import fleet.api.FileDescriptor
import fleet.common.document.location
import fleet.frontend.run.api.v2.TaskProviderContext
import fleet.frontend.run.api.v2.internal.RunTaskState
import fleet.frontend.run.api.v2.internal.tasksFlowFromHighestPriorityProvider
import fleet.frontend.run.api.v2.internal.withTaskProviderSession
import fleet.kernel.rete.collectLatest
import fleet.kernel.rete.map
import fleet.kernel.rete.queryOf
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.collectLatest

internal suspend fun GotoRunProvider.collectLastDocumentItems(channel: ProducerScope<List<GotoRunListItem.Task>>) {
  val lastDocument = queryOf(myLastDocument).map { it.location() }
  lastDocument.collectLatest { location: FileDescriptor.Document ->
    withTaskProviderSession(TaskProviderContext.IN_FILE, location) {
      // The kotlinx collectLatest cancels handling of an older provider result once a newer one
      // arrives, so only the newest list is sent.
      tasksFlowFromHighestPriorityProvider(actionContext).
      collectLatest { taskProviderResult ->
        val tasks = taskProviderResult.tasks.values
          // drop tasks that already succeeded as non-standalone
          .filter { (it.noExplicitModifiersValue as? RunTaskState.Succeed)?.isStandalone != false }
          .sortedBy { it.taskIdentifier.descriptor.id }
          .map { task ->
            GotoRunListItem.Task(task, taskProviderResult, pluginScope, task.presentation.copy("Run Current File",
                                                                                              task.presentation.title))
          }
        // Each send carries a whole list, possibly empty, not a change.
        channel.send(tasks)
      }
    }
  }
}
