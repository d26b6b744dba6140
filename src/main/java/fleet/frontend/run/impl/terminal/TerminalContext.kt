/*
 * Links a terminal tab to the shell, OS, PTY output and stdin channel it runs with. It turns text
 * into stdin commands and reads the tab's captured execution units. It also reads and writes an
 * immutable flag kept on the tab's TerminalContextEntity. The factory function waits for the tab's
 * PTY state, takes its working directory and looks up that host's filesystem to learn the OS. It
 * then creates the entity in one change with the flag set to false; terminalContext() finds the
 * context again from the tab.
 */
package fleet.frontend.run.impl.terminal

import com.jetbrains.rhizomedb.entity
import fleet.api.Os
import fleet.api.isWindows
import fleet.common.run.api.ShellName
import fleet.common.run.api.StdinCommand
import fleet.common.run.impl.terminal.TerminalMetaEntity
import fleet.common.topology.Filesystem
import fleet.frontend.run.impl.terminal.blocks.CapturedExecutionUnit
import fleet.frontend.run.impl.terminal.blocks.captureExecutionUnits
import fleet.kernel.change
import fleet.kernel.waitForNotNull
import fleet.navigation.common.api.PtyOutput
import fleet.rpc.core.Blob
import kotlinx.coroutines.channels.SendChannel

internal data class TerminalContext(
  val tabEntity: TerminalTabEntity,
  val shellName: ShellName,
  val os: Os,
  private val ptyOutput: PtyOutput,
  private val input: SendChannel<StdinCommand>,
) {
  /**
   * Suspends until the channel accepts the command; with append false the text gets a clearing
   * prefix first (see buildCommand).
   */
  suspend fun sendInput(text: String, append: Boolean = true, meta: Map<String, String> = emptyMap()) {
    input.send(buildCommand(text, append, meta))
  }

  /**
   * The result of trySend is not checked, so a command the channel cannot take at once is not sent
   * and the caller is not told.
   */
  fun trySendInput(text: String, append: Boolean = true, meta: Map<String, String> = emptyMap()) {
    input.trySend(buildCommand(text, append, meta))
  }

  fun captureExecutionUnits(): Sequence<CapturedExecutionUnit> {
    return tabEntity.captureExecutionUnits(
      ptyOutput,
    )
  }

  /**
   * Null when no TerminalContextEntity refers to this tab.
   */
  fun isImmutable(): Boolean? {
    return TerminalContextEntity.terminalTabEntityAttr.entity(tabEntity)?.isImmutable
  }

  /**
   * Does nothing when the tab has no context entity.
   */
  suspend fun setImmutable(isImmutable: Boolean) {
    TerminalContextEntity.terminalTabEntityAttr.entity(tabEntity)?.let {
      change { set(it, TerminalContextEntity.isImmutableAttr, isImmutable) }
    }
  }

  /**
   * Example: append false on a non-Windows shell turns "ls" into two Ctrl+U characters followed by
   * "ls", sent as UTF-8 bytes.
   */
  private fun buildCommand(text: String, append: Boolean, meta: Map<String, String>): StdinCommand {
    val commandTextWithPrefix =
      if (append) text
      else when {
        os.isWindows && shellName == ShellName.pwsh -> "\u001b[1;5H" + text // Ctrl+Home sequence before the text
        else -> "\u0015\u0015" + text // Ctrl+U twice to clear existing text
      }
    return StdinCommand(Blob(commandTextWithPrefix.encodeToByteArray()), meta)
  }
}

internal fun TerminalTabEntity.terminalContext(): TerminalContext? =
  TerminalContextEntity.terminalTabEntityAttr.entity(this)?.context

/**
 * Returns null if the PTY state reports no working directory; throws if no filesystem is found for
 * its host.
 */
internal suspend fun TerminalContextEntity(
  subscriberEntity: TerminalTabEntity,
  input: SendChannel<StdinCommand>,
  shellName: ShellName
): TerminalContextEntity? {
  val cwd =
    waitForNotNull {
      TerminalMetaEntity.ptyStateEntityAttr.entity(subscriberEntity.ptyOutputEntity)
    }.cwd ?: return null
  val fsService = requireNotNull(Filesystem.lookup(cwd.hostId)) { "No FsService for $cwd" }
  // All three attributes are set in one change, so the entity is never seen half-built.
  return change {
    new(TerminalContextEntity) {
      it.set(TerminalContextEntity.terminalTabEntityAttr, subscriberEntity)
      it.set(TerminalContextEntity.contextAttr, TerminalContext(
        subscriberEntity, shellName,
        fsService.os,
        subscriberEntity.ptyOutputEntity.ptyOutput,
        input,
      ))
      it.set(TerminalContextEntity.isImmutableAttr, false)
    }
  }
}
