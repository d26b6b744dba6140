/*
 * Singleton factory that calls RunFilePathDaemonProvider(false) on each invocation; the sibling
 * relative and directory factories vary only its arguments.
 */
package fleet.frontend.run.impl.config

import fleet.frontend.run.api.schema.RunFilePathDaemonProvider
import fleet.schema.frontend.api.ConfigSchemaDaemonProvider

object RunAbsoluteFilePathDaemonProviderFactory : () -> ConfigSchemaDaemonProvider by (
  { RunFilePathDaemonProvider(false) })
