/*
 * Holds a shared logger for run configuration completion that is invoked automatically.
 */
package fleet.frontend.run.impl.config

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

internal object RunConfigAutoInvokeCompletion {
  val logger: KLogger = KLoggers.logger(RunConfigAutoInvokeCompletion::class)
}
