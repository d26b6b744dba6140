package fleet.frontend.run.impl.terminal

import com.jetbrains.rhizomedb.entity
import fleet.common.run.api.ShellName
import fleet.common.run.api.StdinCommand
import fleet.common.run.impl.terminal.TerminalMetaEntity
import fleet.common.topology.Filesystem
import fleet.kernel.change
import fleet.kernel.waitForNotNull
import kotlinx.coroutines.channels.SendChannel

/**
 * Null until a TerminalContextEntity has been created for this tab.
 */
internal fun TerminalTabEntity.terminalContext(): TerminalContext? =
  TerminalContextEntity.terminalTabEntityAttr.entity(this)?.context

internal suspend fun TerminalContextEntity(
  subscriberEntity: TerminalTabEntity,
  input: SendChannel<StdinCommand>,
  shellName: ShellName
): TerminalContextEntity? {
  // Suspends until the pty state exists. If it has no cwd, returns null and creates nothing.
  val cwd =
    waitForNotNull {
      TerminalMetaEntity.ptyStateEntityAttr.entity(subscriberEntity.ptyOutputEntity)
    }.cwd ?: return null
  // Throws when the cwd's host has no filesystem; its OS picks the input prefix.
  val fsService = requireNotNull(Filesystem.lookup(cwd.hostId)) { "No FsService for $cwd" }
  return change {
    new(TerminalContextEntity) {
      it.set(TerminalContextEntity.terminalTabEntityAttr, subscriberEntity)
      it.set(TerminalContextEntity.contextAttr, TerminalContext(
        subscriberEntity, shellName,
        fsService.os,
        subscriberEntity.ptyOutputEntity.ptyOutput,
        input,
      ))
      // New contexts always start mutable.
      it.set(TerminalContextEntity.isImmutableAttr, false)
    }
  }
}
