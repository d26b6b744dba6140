/*
 * Singleton factory that calls RunExecFilePathDaemonProvider(false) on each invocation and returns
 * the result as a ConfigSchemaDaemonProvider.
 */
package fleet.frontend.run.impl.config

import fleet.frontend.run.api.schema.RunExecFilePathDaemonProvider
import fleet.schema.frontend.api.ConfigSchemaDaemonProvider

object RunAbsoluteExecutablePathDaemonProviderFactory : () -> ConfigSchemaDaemonProvider by (
  { RunExecFilePathDaemonProvider(false) })
