package fleet.frontend.run.impl.v2.provider

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

internal object RunTaskProviderWorker {
    /**
     * Singleton object, so this one logger is named after RunTaskProviderWorker's class.
     */
    val logger: KLogger = KLoggers.logger(RunTaskProviderWorker::class)
}
