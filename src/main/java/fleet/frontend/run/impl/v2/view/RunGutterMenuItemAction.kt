package fleet.frontend.run.impl.v2.view

import fleet.frontend.run.api.RunOrigin
import fleet.frontend.run.api.v2.internal.RunGutterElement
import fleet.frontend.run.api.v2.internal.RunTaskState
import fleet.frontend.run.api.v2.internal.launchState

internal suspend fun runGutterMenuItemAction(
  customizedTask: RunGutterElement,
  stateWithModifiers: RunTaskState
) {
  // Any element other than Action throws ClassCastException here; false from beforeRun ends the
  // call without launching.
  val hasBeenConfigured = (customizedTask as RunGutterElement.Action).beforeRun()
  if (!hasBeenConfigured) return
  // Any state other than Succeed throws here.
  val taskState = stateWithModifiers as RunTaskState.Succeed
  launchState(taskState,
    ref = customizedTask.task.ref,
    origin = RunOrigin.GUTTER
  )
}
