package fleet.frontend.run.api.v2.internal

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

/**
 * Private holder whose class gives the logger its name.
 */
private object RunActions {
  val logger: KLogger = KLoggers.logger(RunActions::class)
}
