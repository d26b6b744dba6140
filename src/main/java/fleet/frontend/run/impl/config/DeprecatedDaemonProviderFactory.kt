/*
 * Supplies the shared DeprecatedDaemonProvider object as a config schema daemon provider on each
 * call.
 */
package fleet.frontend.run.impl.config

import fleet.schema.frontend.api.ConfigSchemaDaemonProvider

internal object DeprecatedDaemonProviderFactory : () -> ConfigSchemaDaemonProvider {
  override fun invoke(): ConfigSchemaDaemonProvider {
    return DeprecatedDaemonProvider
  }
}
