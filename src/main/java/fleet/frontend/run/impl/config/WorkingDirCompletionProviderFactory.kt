/*
 * Singleton factory that calls MacroFilePathCompletionProvider(true, true) on each invocation and
 * returns the result as a ConfigSchemaCompletionProvider.
 */
package fleet.frontend.run.impl.config

import fleet.frontend.run.api.schema.MacroFilePathCompletionProvider
import fleet.schema.frontend.api.ConfigSchemaCompletionProvider

object WorkingDirCompletionProviderFactory : () -> ConfigSchemaCompletionProvider by ({ MacroFilePathCompletionProvider(true, true) })
