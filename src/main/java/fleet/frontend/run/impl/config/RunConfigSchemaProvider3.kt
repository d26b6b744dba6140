package fleet.frontend.run.impl.config

import fleet.frontend.run.api.schema.RunFilePathDaemonProvider
import fleet.schema.frontend.api.ConfigSchemaDaemonProvider

/**
 * Same as RunConfigSchemaProvider2 except the flag is true.
 */
object RunConfigSchemaProvider3 : () -> ConfigSchemaDaemonProvider by (
  { RunFilePathDaemonProvider(true) })
