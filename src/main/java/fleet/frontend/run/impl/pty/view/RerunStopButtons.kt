package fleet.frontend.run.impl.pty.view

import androidx.compose.runtime.Composable
import fleet.compose.theme.components.SmallButton
import fleet.frontend.ui.triggers.RunActionId
import noria.model.performAction

/**
 * The Rerun and Stop buttons of a run's output: they perform the run actions in the view's context;
 * Rerun needs a run that can run again ([isReusable]), Stop one that [isRunning].
 */
@Composable
fun RerunStopButtons(isReusable: Boolean, isRunning: Boolean) {
  SmallButton("Rerun", onClick = { actionContext.performAction(RunActionId.Rerun.id) }, enabled = isReusable)
  SmallButton("Stop", onClick = { actionContext.performAction(RunActionId.Stop.id) }, enabled = isRunning)
}
