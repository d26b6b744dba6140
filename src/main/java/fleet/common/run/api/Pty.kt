package fleet.common.run.api

import fleet.api.FileAddress
import fleet.api.Os
import fleet.api.isWindows
import fleet.api.exec.PtyColor
import fleet.common.run.impl.TextStyleOptions
import fleet.common.run.api.v2.CommandLineParams
import fleet.common.topology.Filesystem
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.core.Blob
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

/**
 * What the visible part of a pty shows: its [lines] top to bottom, the cursor, whether the
 * program switched to the alternate buffer (full-screen programs), and the [styles] of each line.
 */
@Serializable
data class Screen(
  val lines: List<String>,
  val cursorX: Int,
  val cursorY: Int,
  val width: Int,
  val height: Int,
  val alternateBuffer: Boolean = false,
  val styles: List<List<StyleRun>> = emptyList(),
)

/** [length] chars of a line in [foreground] on [background] (null: the default colours) with [options]. */
@Serializable
data class StyleRun(val length: Int, val foreground: PtyColor?, val background: PtyColor?, val options: TextStyleOptions)

/**
 * What a pty reports, in order. Every command carries the back end's [timestamp]; a client that
 * attaches again asks for the commands after the newest timestamp it saw.
 */
@Serializable
sealed class PtyCommand {
  abstract val timestamp: Long

  /** The screen now shows [screen]. */
  @Serializable
  data class UpdateScreen(val screen: Screen, override val timestamp: Long) : PtyCommand()

  /** [lines] scrolled off the top of the screen into the history, with the [styles] they had there. */
  @Serializable
  data class AppendHistory(val lines: List<String>, override val timestamp: Long, val styles: List<List<StyleRun>> = emptyList()) : PtyCommand()

  /** A process started in the pty. */
  @Serializable
  data class ProcessLaunched(override val timestamp: Long) : PtyCommand()

  /** The process of the pty ended with [exitCode]. */
  @Serializable
  data class ProcessTerminated(val exitCode: Int, override val timestamp: Long) : PtyCommand()

  /** The shell started running [command] (shell integration). */
  @Serializable
  data class ExecutionUnitBegin(val command: String, override val timestamp: Long) : PtyCommand()

  /** The shell finished the command it began last, with [exitCode]. */
  @Serializable
  data class ExecutionUnitComplete(val exitCode: Int, override val timestamp: Long) : PtyCommand()
}

/** Input for the process of a pty: the bytes typed, and what produced them. */
@Serializable
data class StdinCommand(val data: Blob, val meta: Map<String, String> = emptyMap())

/** Attaches to the pty of a v1 run node, by the node's uid. */
interface AttachApi : RemoteApi<Unit> {
  /** Writes [stdin] to the process while the flow is collected; replays the commands after [lastTimestamp], then follows. */
  suspend fun attach(uid: UID, stdin: Flow<StdinCommand>, lastTimestamp: Long): Flow<List<PtyCommand>>

  companion object : RemoteApiDescriptor<AttachApi>("AttachApi")
}

/** The shells the terminal knows how to integrate with; [other] for any other program. */
@Suppress("EnumEntryName")
@Serializable
enum class ShellName { bash, sh, zsh, fish, pwsh, other }

/** The shell a program path runs, e.g. "/bin/zsh" or "C:\...\pwsh.exe" (".exe" only counts on Windows). */
@JvmName("shellNameOf")
fun shellName(program: String, os: Os): ShellName {
  val name = program.substringAfterLast('/').let { if (os.isWindows) it.substringAfterLast('\\') else it }
  val base = if (os.isWindows) name.lowercase().removeSuffix(".exe") else name
  return when (base.removePrefix("-")) {
    "bash" -> ShellName.bash
    "sh" -> ShellName.sh
    "zsh" -> ShellName.zsh
    "fish" -> ShellName.fish
    "pwsh", "powershell" -> ShellName.pwsh
    else -> ShellName.other
  }
}

fun String.shellName(os: Os): ShellName = shellName(this, os)

/** The shell [CommandLineParams.program] runs on the host of [workingDir]; null when that host is unknown. */
fun CommandLineParams.shellName(workingDir: FileAddress): ShellName? =
  Filesystem.lookup(workingDir.hostId)?.os?.let { shellName(program, it) }
