/*
 * Holds a single shared logger, named after this object's class.
 */
package fleet.frontend.run.impl.ssh

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

internal object SshAgentForwardingLogger {
  val logger: KLogger = KLoggers.logger(SshAgentForwardingLogger::class)
}
