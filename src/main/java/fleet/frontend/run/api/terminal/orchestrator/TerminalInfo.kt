/*
 * Read-only view of a terminal's pty output, profile, OS and working directory.
 */
package fleet.frontend.run.api.terminal.orchestrator

import fleet.api.FileAddress
import fleet.api.Os
import fleet.navigation.common.api.Profile
import fleet.navigation.common.api.PtyOutput

interface TerminalInfo {
  val ptyOutput: PtyOutput
  val profile: Profile
  val os: Os
  val currentWorkingDir: FileAddress
}
