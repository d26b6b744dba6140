/*
 * Declares how a task modifier registers callbacks for gotoRun rendering, gotoRun actions and the
 * gutter. Each gotoRun callback receives the modifier-to-state map and the latest computed result,
 * which may be null.
 */
package fleet.frontend.run.api.v2.internal

import androidx.compose.foundation.layout.RowScope
import noria.model.ActionRegistrar

interface TaskModifierRunnerBuilder {
  fun gotoRun(renderer: RowScope.(
    state: TaskModifiersToStateMap,
    computedResult: RunTasksResult<*>?
  ) -> Unit)

  fun gotoRunActions(registrar: ActionRegistrar.(
    state: TaskModifiersToStateMap,
    computedResult: RunTasksResult<*>?
  ) -> Unit)

  fun gutter(
    builder: GutterModifierRendererBuilder.() -> Unit
  )
}
