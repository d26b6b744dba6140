/*
 * Holds one logger for run config schema code, named after this object.
 */
package fleet.frontend.run.impl.config

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

internal object RunConfigSchemaLogger {
  val logger: KLogger = KLoggers.logger(RunConfigSchemaLogger::class)
}
