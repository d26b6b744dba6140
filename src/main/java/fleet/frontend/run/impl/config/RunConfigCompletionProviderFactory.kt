/*
 * Returns the shared RunConfigCompletionProvider object on each invocation, typed as a schema
 * completion provider.
 */
package fleet.frontend.run.impl.config

import fleet.schema.frontend.api.ConfigSchemaCompletionProvider

internal object RunConfigCompletionProviderFactory : () -> ConfigSchemaCompletionProvider {
  override fun invoke(): ConfigSchemaCompletionProvider {
    return RunConfigCompletionProvider
  }
}
