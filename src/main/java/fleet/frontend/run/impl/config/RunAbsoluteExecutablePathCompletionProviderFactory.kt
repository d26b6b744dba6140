/*
 * Singleton factory that calls RunExecFilePathCompletionProvider(false) on each invocation;
 * RunRelativeExecutablePathCompletionProviderFactory differs only by passing true.
 */
package fleet.frontend.run.impl.config

import fleet.frontend.run.api.schema.RunExecFilePathCompletionProvider
import fleet.schema.frontend.api.ConfigSchemaCompletionProvider

object RunAbsoluteExecutablePathCompletionProviderFactory : () -> ConfigSchemaCompletionProvider by (
  { RunExecFilePathCompletionProvider(false) })
