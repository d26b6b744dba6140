package fleet.frontend.run.impl.config

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

private object RunConfigFileParsing {
  /**
   * Logger named after this object's class.
   */
  val logger: KLogger = KLoggers.logger(RunConfigFileParsing::class)
}
