/*
 * Singleton factory whose every call returns the same RunConfigDefaultsProvider value.
 */
package fleet.frontend.run.impl.config

import fleet.schema.frontend.api.ConfigSchemaCompletionProvider

object RunConfigDefaultsProviderFactory : () -> ConfigSchemaCompletionProvider by ({ RunConfigDefaultsProvider })
