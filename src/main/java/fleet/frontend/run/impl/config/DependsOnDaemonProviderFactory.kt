/*
 * Singleton factory whose every call returns the same DependsOnDaemonProvider value.
 */
package fleet.frontend.run.impl.config

import fleet.schema.frontend.api.ConfigSchemaDaemonProvider

object DependsOnDaemonProviderFactory : () -> ConfigSchemaDaemonProvider by ({ DependsOnDaemonProvider })
