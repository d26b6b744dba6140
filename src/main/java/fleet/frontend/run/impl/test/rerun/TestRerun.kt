/*
 * Holds the shared logger for the test rerun code.
 */
package fleet.frontend.run.impl.test.rerun

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

internal object TestRerun {
  val logger: KLogger = KLoggers.logger(TestRerun::class)
}
