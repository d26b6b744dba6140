/*
 * Creates a new RunFilePathCompletionProvider per call with allDescendants false, leaving its
 * other parameters, such as returnDirs, at their defaults.
 */
package fleet.frontend.run.impl.config

import fleet.frontend.run.api.schema.RunFilePathCompletionProvider
import fleet.schema.frontend.api.ConfigSchemaCompletionProvider

internal object RunAbsoluteFilePathCompletionProviderFactory : () -> ConfigSchemaCompletionProvider {
  override fun invoke(): ConfigSchemaCompletionProvider {
    return RunFilePathCompletionProvider(allDescendants = false)
  }
}
