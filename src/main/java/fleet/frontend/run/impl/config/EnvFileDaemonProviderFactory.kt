/*
 * Builds a new RunFilePathDaemonProvider on every call, with allDescendants set to true and
 * allowed file types limited to AllowedFileTypes.FILE.
 */
package fleet.frontend.run.impl.config

import fleet.frontend.run.api.schema.RunFilePathDaemonProvider
import fleet.schema.frontend.api.ConfigSchemaDaemonProvider
import fleet.schema.frontend.api.kind.AllowedFileTypes

internal object EnvFileDaemonProviderFactory : () -> ConfigSchemaDaemonProvider {
  override fun invoke(): ConfigSchemaDaemonProvider {
    return RunFilePathDaemonProvider(allDescendants = true, allowedFileTypes = AllowedFileTypes.FILE)
  }
}
