package fleet.frontend.run.api

import fleet.common.run.api.RunNodeStatus
import fleet.compose.theme.ThemeKey

internal fun statusIconKey(name: String): ThemeKey<String> = ThemeKey(name, name)

/** The badge a run's icon gets for its status; none before it starts. */
fun RunNodeStatus.runStatusIcon(): ThemeKey<String>? = when (this) {
  RunNodeStatus.NotStarted -> null
  RunNodeStatus.Running -> statusIconKey("runStatusRunning")
  is RunNodeStatus.Finished -> statusIconKey(if (exitCode == 0) "runStatusSucceeded" else "runStatusFailed")
  is RunNodeStatus.Failed -> statusIconKey("runStatusFailed")
  RunNodeStatus.Aborted -> statusIconKey("runStatusStopped")
}
