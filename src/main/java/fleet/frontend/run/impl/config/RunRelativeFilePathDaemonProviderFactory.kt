package fleet.frontend.run.impl.config

import fleet.frontend.run.api.schema.RunFilePathDaemonProvider
import fleet.schema.frontend.api.ConfigSchemaDaemonProvider

/**
 * Same as RunAbsoluteFilePathDaemonProviderFactory except the flag is true.
 */
object RunRelativeFilePathDaemonProviderFactory : () -> ConfigSchemaDaemonProvider by (
  { RunFilePathDaemonProvider(true) })
