// Stand-in for the host's process API (fleet.api.exec): finding programs and the environment of
// a host, and the terminal modes and marks a pty reports.
package fleet.api.exec

import fleet.api.Os
import fleet.api.getPathSeparator
import fleet.api.isWindows
import kotlinx.serialization.Serializable
import java.nio.file.Files
import java.nio.file.Path

/** Runs programs on a host. */
interface ExecApi {
  /** The full path of [program] as the host's PATH finds it, or null. */
  fun which(program: String): String?
  fun environment(): Map<String, String>
}

/** [ExecApi] of this machine. */
object LocalExecApi : ExecApi {
  override fun environment(): Map<String, String> = System.getenv()

  override fun which(program: String): String? {
    val os = Os.local()
    val dirs = if (program.contains('/') || program.contains('\\')) listOf("")
    else environment()["PATH"].orEmpty().split(getPathSeparator(os)).filter { it.isNotBlank() }
    val suffixes = if (os.isWindows) listOf("") + environment()["PATHEXT"].orEmpty().split(';').filter { it.isNotBlank() } else listOf("")
    return dirs.asSequence().flatMap { dir -> suffixes.map { runCatching { Path.of(dir, program + it) }.getOrNull() } }
      .firstOrNull { it != null && Files.isRegularFile(it) && Files.isExecutable(it) }?.toAbsolutePath()?.toString()
  }
}

@Serializable
enum class CursorShape { BLOCK, HOLLOW_BLOCK, UNDERLINE, BEAM }

/** What a shell-integration mark starts: its ordinal fits in two bits. */
@Serializable
enum class ShellMarker { PROMPT, COMMAND, RPROMPT, OUTPUT }

@Serializable
sealed interface PtyColor {
  @Serializable
  data class Indexed(val index: Int) : PtyColor

  @Serializable
  data class RGB(val r: Int, val g: Int, val b: Int) : PtyColor
}

/** Which mouse events the program in the pty asked for ("none", "normal", "button" or "any"). */
@Serializable
data class MouseModeInfo(val mode: String) {
  companion object {
    val default = MouseModeInfo("none")
  }
}

@Serializable
enum class ArrowKeysMode { CURSOR, APPLICATION }

@Serializable
enum class KeypadMode { NUMERIC }
