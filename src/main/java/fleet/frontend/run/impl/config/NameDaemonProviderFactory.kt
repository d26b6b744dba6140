/*
 * Returns the shared NameDaemonProvider object each time it is invoked, typed as a daemon
 * provider.
 */
package fleet.frontend.run.impl.config

import fleet.schema.frontend.api.ConfigSchemaDaemonProvider

internal object NameDaemonProviderFactory : () -> ConfigSchemaDaemonProvider {
  override fun invoke(): ConfigSchemaDaemonProvider {
    return NameDaemonProvider
  }
}
