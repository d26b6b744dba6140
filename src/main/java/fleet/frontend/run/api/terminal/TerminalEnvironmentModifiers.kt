package fleet.frontend.run.api.terminal

import fleet.api.Os
import fleet.api.getEnvironment
import fleet.api.isMacos
import fleet.api.isWindows
import fleet.common.run.api.ShellName
import fleet.common.topology.Filesystem
import fleet.common.topology.Host
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.collections.immutable.plus

object TerminalEnvironmentModifiers {

  val logger: KLogger = KLoggers.logger(TerminalEnvironmentModifiers::class)
}

/**
 * Forces key to value: with shell integration, it stores the value under a prefixed key for the
 * shell to apply; otherwise it writes the key directly into the environment.
 */
internal suspend fun TerminalPreprocessorScope.forceSetEnvironment(key: String, value: String): Unit {
  forceUpdateEnvironment(
    actionName = "set",
    shellKey = "_INTELLIJ_FORCE_SET_$key",
    shellModify = { _, _ -> value },
    fallback = { scope, _ -> scope.environment += key to value }
  )
}

internal suspend fun TerminalPreprocessorScope.forcePrependPath(value: String): Unit {
  forcePrependEnvironment("PATH", value, ":", ";")
}

/**
 * Prepends value to the key's current value. With value "/opt/bin" and previous "/usr/bin" this
 * gives "/opt/bin:/usr/bin"; PowerShell on Windows and the Windows fallback use windowsDelimiter
 * instead.
 */
private suspend fun TerminalPreprocessorScope.forcePrependEnvironment(
  key: String,
  value: String,
  unixDelimiter: String,
  windowsDelimiter: String = unixDelimiter,
): Unit {
  // In the fallback, if the key is in neither the scope's environment nor the host's environment,
  // nothing changes.
  forceUpdateEnvironment(
    actionName = "prepend",
    shellKey = "_INTELLIJ_FORCE_PREPEND_$key",
    shellModify = { _, prevValue -> "$value$unixDelimiter${prevValue}" },
    powerShellModify = { os, prevValue -> if (os.isWindows) "$value$windowsDelimiter${prevValue}" else "$value$unixDelimiter${prevValue}" },
    fallback = { scope, os ->
      val prevValue = scope.environment[key] ?: Host.lookup(scope.workingDir.hostId)?.exec?.getEnvironment()?.get(key) ?: return@forceUpdateEnvironment
      val delimiter = if (os.isWindows) windowsDelimiter else unixDelimiter
      val newValue = "$value$delimiter$prevValue"
      scope.environment += key to newValue
    }
  )
}

// Passes the change to the shell integration when it is available, otherwise applies the fallback directly.
private suspend fun TerminalPreprocessorScope.forceUpdateEnvironment(
  actionName: String,
  shellKey: String,
  shellModify: (Os, String) -> String,
  powerShellModify: (Os, String) -> String = shellModify,
  fallback: suspend (TerminalPreprocessorScope, Os) -> Unit
): Unit {
  // requireNotNull throws IllegalArgumentException when the working folder's host has no
  // filesystem service or os; both branches below read os.
  val os by lazy {
    requireNotNull(Filesystem.lookup(workingDir.hostId)?.os) { "No fs service for $workingDir" }
  }

  // A local copy lets the null check smart-cast and resolves the shell only once.
  val shellName = shellName
  if (shellName != null && isShellIntegrationAvailable(shellName, os)) {
    val modify = if (shellName == ShellName.pwsh) powerShellModify else shellModify
    // The shell key's earlier value feeds modify, so prepends chain: "/a" then "/b" from empty
    // gives "/a:" then "/b:/a:".
    environment += shellKey to modify(os, environment[shellKey].orEmpty())
  }
  else {
    TerminalEnvironmentModifiers.logger.warn { "Forcing $actionName environment variables not implemented for shell '$shellName' and os '$os'" }
    fallback(this, os)
  }
}

 /**
  * Because && binds tighter than ||, the macOS condition applies only to sh; bash, zsh, fish and
  * pwsh qualify on any os.
  */
 internal fun isShellIntegrationAvailable(shellName: ShellName, os: Os) =
   shellName == ShellName.bash
   || os.isMacos
   && shellName == ShellName.sh
   || shellName == ShellName.zsh
   || shellName == ShellName.fish
   || shellName == ShellName.pwsh
