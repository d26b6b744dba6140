// Stand-in for the host's OS helpers (fleet.api): the OS a host runs, its separators and the
// environment of its processes.
package fleet.api

import fleet.api.exec.ExecApi
import kotlinx.serialization.Serializable

@Serializable
enum class Os {
  Linux, Macos, Windows;

  companion object {
    fun local(): Os = System.getProperty("os.name").lowercase().let {
      when {
        it.startsWith("windows") -> Windows
        it.startsWith("mac") -> Macos
        else -> Linux
      }
    }
  }
}

val Os.isWindows: Boolean get() = this == Os.Windows

val Os.isMacos: Boolean get() = this == Os.Macos

/** The separator of the parts of a file path. */
val Os.separator: Char get() = if (isWindows) '\\' else '/'

fun getSeparator(os: Os): String = os.separator.toString()

/** The separator of the entries of PATH. */
fun getPathSeparator(os: Os): String = if (os.isWindows) ";" else ":"

fun ExecApi.getEnvironment(): Map<String, String> = environment()
