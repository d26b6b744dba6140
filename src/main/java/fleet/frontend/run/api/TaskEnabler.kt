package fleet.frontend.run.api

import fleet.common.run.api.RunConfigEntity

/** Determines whether a task can run */
@Deprecated("Legacy run api. In new api, availability is controlled in TaskLauncherParamsFactory.")
interface TaskEnabler {
  /**
   * By default every configuration is allowed to run.
   */
  fun isEnabled(runConfigEntity: RunConfigEntity): Boolean = true
}

/** Enables every configuration. */
@Deprecated("Legacy run api. In new api, availability is controlled in TaskLauncherParamsFactory.")
object DefaultTaskEnabler : TaskEnabler
