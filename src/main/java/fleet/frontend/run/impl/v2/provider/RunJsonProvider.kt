package fleet.frontend.run.impl.v2.provider

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

private object RunJsonProvider {
    /**
     * The logger is named after RunJsonProvider, which holds nothing else.
     */
    val logger: KLogger = KLoggers.logger(RunJsonProvider::class)
}
