package fleet.frontend.run.impl.config

import fleet.frontend.run.api.schema.RunFilePathDaemonProvider
import fleet.schema.frontend.api.ConfigSchemaDaemonProvider
import fleet.schema.frontend.api.kind.AllowedFileTypes

/**
 * Like RunRelativeFilePathDaemonProviderFactory, but only AllowedFileTypes.DIRECTORY values are allowed.
 */
object RunRelativeDirectoryPathDaemonProviderFactory : () -> ConfigSchemaDaemonProvider by (
  { RunFilePathDaemonProvider(true, AllowedFileTypes.DIRECTORY) })
