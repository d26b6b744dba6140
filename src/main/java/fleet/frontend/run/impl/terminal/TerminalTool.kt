package fleet.frontend.run.impl.terminal

import androidx.compose.runtime.Composable

import fleet.api.FileAddress
import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.common.run.api.v2.CommandLineParams
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.frontend.run.api.pty.PtyOutputSubscription
import fleet.frontend.settings.queryFrontendSettings
import fleet.navigation.common.api.Profile
import fleet.navigation.common.api.PtyOutputFlavor
import fleet.util.logging.KLoggers

import noria.NoriaContext

interface TerminalTool {
  val outputKind: PtyOutputFlavor
  val terminalProgram: String
  val terminalVersion: String

  /**
   * Nullable, so callers must handle no task being produced.
   */
  suspend fun createTerminalTask(workingDirectory: FileAddress, profile: Profile): TaskLauncherParams<CommandLineParams>?

  @Composable
  fun NoriaContext.terminalView(runNode: PtyOutputSubscriberEntity, subscription: PtyOutputSubscription)

  companion object {
    internal val logger = KLoggers.logger(TerminalTool::class)

    // Falls back to FleetTool when the configured flavor has no tool, so this never returns null.
    fun queryFromSettings(): TerminalTool {
      return queryFrontendSettings(terminalTool).let { flavor ->
        getTerminalTool(flavor) ?: FleetTool
      }
    }
  }
}
