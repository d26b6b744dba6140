package fleet.frontend.run.impl.config

import fleet.frontend.run.api.schema.RunExecFilePathDaemonProvider
import fleet.schema.frontend.api.ConfigSchemaDaemonProvider

/**
 * Same as RunConfigSchemaProvider6 except the flag is true.
 */
object RunConfigSchemaProvider7 : () -> ConfigSchemaDaemonProvider by ({ RunExecFilePathDaemonProvider(true) })
