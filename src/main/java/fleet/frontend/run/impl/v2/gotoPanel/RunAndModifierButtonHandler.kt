/*
 * Click handler that runs a goto-panel task. It launches the task's no-modifier state in a
 * coroutine in the plugin scope, tagged with the GOTO_RUN origin and the given result reference,
 * and then closes the dialog.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import fleet.frontend.run.api.RunOrigin
import fleet.frontend.run.api.v2.internal.RunTaskState
import fleet.frontend.run.api.v2.internal.RunTasksResult
import fleet.frontend.run.api.v2.internal.TaskModifiersToStateMap
import fleet.frontend.run.api.v2.internal.launchState
import fleet.frontend.ui.layout.closeDialogAction
import fleet.kernel.plugins.PluginScope

import kotlinx.coroutines.launch

import noria.model.performAction
import noria.ui.events.HandlerScope

internal class RunAndModifierButtonHandler(
  private val pluginScope: PluginScope,
  private val task: TaskModifiersToStateMap,
  private val ref: RunTasksResult<*>,
) : Function1<HandlerScope, Unit> {
  override fun invoke(handlerScope: HandlerScope) {
    pluginScope.launch {
      // The cast requires the no-modifier state to be Succeed; any other state throws inside the
      // launched coroutine.
      launchState(task.noExplicitModifiersValue as RunTaskState.Succeed,
        ref =ref,
        origin = RunOrigin.GOTO_RUN
      )
    }
    // This runs without waiting for the launch, so the dialog closes while the task may still be
    // starting.
    handlerScope.actionContext.performAction(closeDialogAction)
  }

}

/** Launches [task] without explicit modifiers and closes the panel. */
internal fun HandlerScope.runTask(pluginScope: PluginScope, task: TaskModifiersToStateMap, ref: RunTasksResult<*>) =
  RunAndModifierButtonHandler(pluginScope, task, ref)(this)
