/*
 * Offers no completion items for run-config schemas and only supplies default property values,
 * taken from the run-config schema entity's per-type default table.
 */
package fleet.frontend.run.impl.config

import fleet.schema.common.api.ConfigZipper
import fleet.schema.common.api.asString
import fleet.schema.common.api.get
import fleet.schema.common.api.toConfigZipper
import fleet.schema.frontend.api.ConfigSchemaCompletionItem
import fleet.schema.frontend.api.ConfigSchemaCompletionProvider
import fleet.schema.frontend.api.ConfigSchemaLocation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

internal object RunConfigDefaultsProvider : ConfigSchemaCompletionProvider {
  override fun provideCompletion(location: ConfigSchemaLocation): Flow<ConfigSchemaCompletionItem> =
    emptyFlow()

  override fun provideDefaultValue(zip: ConfigZipper): ConfigZipper? =
    zip.parent?.parent
      ?.get("type")?.asString()?.let { type -> zip.parent?.childAt(0)?.asString()?.let { type to it } }
      ?.let { (type, propertyName) ->
        RunConfigSchemaEntity.singleOrNull()
          ?.defaultValues?.get(type)?.get(propertyName)
          ?.toConfigZipper(null)
      }
}
