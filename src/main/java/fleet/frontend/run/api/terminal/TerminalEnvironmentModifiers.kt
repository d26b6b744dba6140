package fleet.frontend.run.api.terminal

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

/**
 * Shared logger for warnings when a forced environment change falls back.
 */
object TerminalEnvironmentModifiers {

  val logger: KLogger = KLoggers.logger(TerminalEnvironmentModifiers::class)
}
