package fleet.frontend.run.impl.config

import fleet.frontend.run.api.schema.RunExecFilePathCompletionProvider
import fleet.schema.frontend.api.ConfigSchemaCompletionProvider

/**
 * Same as RunConfigSchemaProvider20 except the flag is true.
 */
object RunConfigSchemaProvider21 : () -> ConfigSchemaCompletionProvider by (
  { RunExecFilePathCompletionProvider(true) })
