package fleet.frontend.run.impl.v2.provider

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

/**
 * Holds nothing but a logger created for this object's class.
 */
private object ProvidedTaskCollectorsWorker {

  val logger: KLogger = KLoggers.logger(ProvidedTaskCollectorsWorker::class)


}
