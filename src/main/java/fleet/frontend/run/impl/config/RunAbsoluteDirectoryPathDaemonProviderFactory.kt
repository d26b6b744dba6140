package fleet.frontend.run.impl.config

import fleet.frontend.run.api.schema.RunFilePathDaemonProvider
import fleet.schema.frontend.api.ConfigSchemaDaemonProvider
import fleet.schema.frontend.api.kind.AllowedFileTypes

/**
 * Like RunAbsoluteFilePathDaemonProviderFactory, but only AllowedFileTypes.DIRECTORY values are allowed.
 */
object RunAbsoluteDirectoryPathDaemonProviderFactory : () -> ConfigSchemaDaemonProvider by (
  { RunFilePathDaemonProvider(false, AllowedFileTypes.DIRECTORY) })
