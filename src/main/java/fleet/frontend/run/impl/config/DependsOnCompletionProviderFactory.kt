/*
 * Singleton factory whose every call returns the same DependsOnCompletionProvider value.
 */
package fleet.frontend.run.impl.config

import fleet.schema.frontend.api.ConfigSchemaCompletionProvider

object DependsOnCompletionProviderFactory : () -> ConfigSchemaCompletionProvider by ({ DependsOnCompletionProvider })
