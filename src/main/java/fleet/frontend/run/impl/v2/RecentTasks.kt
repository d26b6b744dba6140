package fleet.frontend.run.impl.v2

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

/**
 * Holds only the logger, keyed by this object's class name.
 */
private object RecentTasks {
  val logger: KLogger = KLoggers.logger(RecentTasks::class)
}
