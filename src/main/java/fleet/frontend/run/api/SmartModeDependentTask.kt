/*
 * Deprecated task enabler that allows a run configuration only while smart mode is running; the
 * configuration argument is ignored.
 */
package fleet.frontend.run.api

import fleet.common.run.api.RunConfigEntity
import fleet.common.smartMode.SmartModeState
import fleet.common.smartMode.smartModeState

@Deprecated("Legacy run api. In new api, availability is controlled in TaskLauncherParamsFactory.")
object SmartModeDependentTask : TaskEnabler {
  override fun isEnabled(runConfigEntity: RunConfigEntity): Boolean {
    return smartModeState() == SmartModeState.RUNNING
  }
}
