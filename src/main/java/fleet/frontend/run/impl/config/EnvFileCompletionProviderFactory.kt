/*
 * Singleton factory that calls RunFilePathCompletionProvider(true, false) on each invocation and
 * returns the result as a ConfigSchemaCompletionProvider.
 */
package fleet.frontend.run.impl.config

import fleet.frontend.run.api.schema.RunFilePathCompletionProvider
import fleet.schema.frontend.api.ConfigSchemaCompletionProvider

object EnvFileCompletionProviderFactory : () -> ConfigSchemaCompletionProvider by ({ RunFilePathCompletionProvider(true, false) })
