package fleet.frontend.run.impl.config

import fleet.frontend.run.api.schema.RunFilePathCompletionProvider
import fleet.schema.frontend.api.ConfigSchemaCompletionProvider

/**
 * Creates a new provider per call, like RunRelativeFilePathCompletionProviderFactory but with returnDirs set to true.
 */
internal object RunRelativeDirectoryPathCompletionProviderFactory : () -> ConfigSchemaCompletionProvider {
  override fun invoke(): ConfigSchemaCompletionProvider {
    return RunFilePathCompletionProvider(allDescendants = true,
                                         returnDirs = true)
  }
}
