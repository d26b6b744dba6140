/*
 * Creates a new RunFilePathCompletionProvider per call with allDescendants true, other parameters
 * left at defaults, unlike the absolute variant's false.
 */
package fleet.frontend.run.impl.config

import fleet.frontend.run.api.schema.RunFilePathCompletionProvider
import fleet.schema.frontend.api.ConfigSchemaCompletionProvider

internal object RunRelativeFilePathCompletionProviderFactory : () -> ConfigSchemaCompletionProvider {
  override fun invoke(): ConfigSchemaCompletionProvider {
    return RunFilePathCompletionProvider(allDescendants = true)
  }
}
