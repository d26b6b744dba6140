/*
 * Declares how callers list, look up, start and stop terminals, each keyed by its PtyOutput.
 */
package fleet.frontend.run.api.terminal.orchestrator

import fleet.api.FileAddress
import fleet.navigation.common.api.Profile
import fleet.navigation.common.api.PtyOutput
import kotlinx.coroutines.Deferred

/**
 * Gives access to terminal shells.
 */
interface TerminalOrchestrator {

  fun activeTerminals(): List<TerminalInfo>

  /**
   * Returns null when no terminal matches; awaitTerminalInfo suspends instead.
   */
  fun terminalInfo(ptyOutput: PtyOutput): TerminalInfo?

  suspend fun awaitTerminalInfo(ptyOutput: PtyOutput): TerminalInfo

  /**
   * The result completes with the terminal's info.
   */
  suspend fun spawnTerminal(
    ptyOutput: PtyOutput,
    profile: Profile,
    workingDir: FileAddress,
  ): Deferred<TerminalInfo>

  suspend fun shutdownShell(ptyOutput: PtyOutput)

}
