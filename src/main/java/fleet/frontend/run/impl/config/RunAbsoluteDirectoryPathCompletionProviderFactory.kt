package fleet.frontend.run.impl.config

import fleet.frontend.run.api.schema.RunFilePathCompletionProvider
import fleet.schema.frontend.api.ConfigSchemaCompletionProvider

/**
 * Creates a new provider per call, like RunAbsoluteFilePathCompletionProviderFactory but with returnDirs set to true.
 */
internal object RunAbsoluteDirectoryPathCompletionProviderFactory : () -> ConfigSchemaCompletionProvider {
  override fun invoke(): ConfigSchemaCompletionProvider {
    return RunFilePathCompletionProvider(allDescendants = false,
                                         returnDirs = true)
  }
}
