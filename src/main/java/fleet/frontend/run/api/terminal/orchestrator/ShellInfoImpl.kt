/*
 * Holds a serializable snapshot of a terminal's pty output, profile and OS. It reads the working
 * directory from the database on each access: pty output, then its state entity, then the meta
 * entity referencing it, falling back at any missing step.
 */
package fleet.frontend.run.api.terminal.orchestrator

import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.api.Os
import fleet.common.run.api.v2.internal.PtyOutputStateEntity
import fleet.common.run.impl.terminal.TerminalMetaEntity
import fleet.navigation.common.api.Profile
import fleet.navigation.common.api.PtyOutput
import kotlinx.serialization.Serializable

/**
 * Only the four constructor values are serialized; currentWorkingDir has no backing field, so it
 * is recomputed on every read.
 */
@Serializable
internal data class ShellInfoImpl(
  override val ptyOutput: PtyOutput,
  override val profile: Profile,
  override val os: Os,
  val initialWorkingDir: FileAddress,
) : TerminalInfo {

  // cwd reported by the terminal, or the directory the shell was started in
  override val currentWorkingDir: FileAddress
    get() = ptyOutput
              .let { PtyOutputStateEntity.byPtyOutput(it, null) }
              ?.let { stateEntity -> entity(TerminalMetaEntity.ptyStateEntityAttr, stateEntity) }
              ?.cwd
            ?: initialWorkingDir

}
