package fleet.frontend.run.impl.config

import fleet.frontend.run.api.schema.RunExecFilePathDaemonProvider
import fleet.schema.frontend.api.ConfigSchemaDaemonProvider

/**
 * Same as RunAbsoluteExecutablePathDaemonProviderFactory except the flag is true.
 */
object RunRelativeExecutablePathDaemonProviderFactory : () -> ConfigSchemaDaemonProvider by ({ RunExecFilePathDaemonProvider(true) })
