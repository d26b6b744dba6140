/*
 * Singleton factory that calls MacroFilePathDaemonProvider(true, AllowedFileTypes.DIRECTORY) on
 * each invocation, so directories are the file type it passes as allowed.
 */
package fleet.frontend.run.impl.config

import fleet.frontend.run.api.schema.MacroFilePathDaemonProvider
import fleet.schema.frontend.api.ConfigSchemaDaemonProvider
import fleet.schema.frontend.api.kind.AllowedFileTypes

object WorkingDirDaemonProviderFactory : () -> ConfigSchemaDaemonProvider
by (
{ MacroFilePathDaemonProvider(true, AllowedFileTypes.DIRECTORY) })
