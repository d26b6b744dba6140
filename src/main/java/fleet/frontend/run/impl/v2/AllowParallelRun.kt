/*
 * Registers a worker that asks the user whether to stop an already running task when a new run of
 * that task is blocked from running in parallel. Each blocked entity that matches the query opens
 * an alert dialog. The button pressed is written back to the entity as its result, in a shared
 * change.
 */
package fleet.frontend.run.impl.v2

import fleet.common.run.impl.v2.NoParallelRunEntity
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.layout.showAlertDialog
import fleet.frontend.user.currentUser
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.collect
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.shared
import noria.ui.components.AlertDialogAction
import noria.ui.components.AlertDialogActionType

fun ContributionScope.noParallelRunDialogWorker() {
  worker(::watchNoParallelRunEntities)
}

suspend fun watchNoParallelRunEntities() {
  collect(
    each(NoParallelRunEntity)
      .filter {
        // Only entities that still have no result and were launched by the current user are asked
        // about.
        it.result == null && it.launchStepEntity.launchEntity.initiator == currentUser()
      }
  ) { blocked ->
    val taskName = blocked.launchStepEntity.taskPresentation.title
    val buttonPressed = showAlertDialog(
      title = """Stop and Rerun ‘$taskName’""",
      message = """‘$taskName’ is not allowed to run in parallel. Do you want to stop the running one?""",
      window = lastFocusedWindow(),
      arrayOf(AlertDialogAction.Cancel("Cancel"),
      AlertDialogAction.Confirm("Stop and Rerun")),
    )
    change {
      shared {
        blocked.set(
          NoParallelRunEntity.resultAttr,
          when (buttonPressed.type) {
            AlertDialogActionType.Confirm -> NoParallelRunEntity.Result.REPLACE_OTHER
            else -> NoParallelRunEntity.Result.CANCEL
          }
        )
      }
    }
  }
}
