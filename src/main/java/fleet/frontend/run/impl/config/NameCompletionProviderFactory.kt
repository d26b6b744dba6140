/*
 * Hands out the single NameCompletionProvider object as a schema completion provider whenever
 * invoked.
 */
package fleet.frontend.run.impl.config

import fleet.schema.frontend.api.ConfigSchemaCompletionProvider

internal object NameCompletionProviderFactory : () -> ConfigSchemaCompletionProvider {
  override fun invoke(): ConfigSchemaCompletionProvider {
    return NameCompletionProvider
  }
}
