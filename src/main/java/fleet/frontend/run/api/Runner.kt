/*
 * Holds the logger shared by this module's run API code.
 */
package fleet.frontend.run.api

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

@Suppress("FleetMissingDocs")
internal object Runner {
  val logger: KLogger = KLoggers.logger(Runner::class)
}
