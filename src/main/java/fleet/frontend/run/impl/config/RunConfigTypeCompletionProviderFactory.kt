/*
 * Returns the shared RunConfigTypeCompletionProvider object on each invocation, typed as a schema
 * completion provider.
 */
package fleet.frontend.run.impl.config

import fleet.schema.frontend.api.ConfigSchemaCompletionProvider

internal object RunConfigTypeCompletionProviderFactory : () -> ConfigSchemaCompletionProvider {
  override fun invoke(): ConfigSchemaCompletionProvider {
    return RunConfigTypeCompletionProvider
  }
}
