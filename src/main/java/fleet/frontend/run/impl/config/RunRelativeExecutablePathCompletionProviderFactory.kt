package fleet.frontend.run.impl.config

import fleet.frontend.run.api.schema.RunExecFilePathCompletionProvider
import fleet.schema.frontend.api.ConfigSchemaCompletionProvider

/**
 * Same as RunAbsoluteExecutablePathCompletionProviderFactory except the flag is true.
 */
object RunRelativeExecutablePathCompletionProviderFactory : () -> ConfigSchemaCompletionProvider by (
  { RunExecFilePathCompletionProvider(true) })
