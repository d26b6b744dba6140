/*
 * Fills in a default name for a new run configuration and offers no completions for it. The name
 * is derived from the parent config's type and then made distinct from the names already declared
 * under the root object.
 */
package fleet.frontend.run.impl.config

import com.jetbrains.rhizomedb.entity

import fleet.frontend.run.api.schema
import fleet.frontend.run.api.v2.TaskTypeEntity
import fleet.frontend.run.impl.v2.gotoPanel.runV2EnabledKey
import fleet.frontend.settings.queryFrontendSettings
import fleet.protocol.run.TaskType
import fleet.protocol.run.v2.TaskTypeId
import fleet.schema.common.api.ConfigZipper
import fleet.schema.common.api.asString
import fleet.schema.common.api.get
import fleet.schema.common.api.toConfigZipper
import fleet.schema.frontend.api.ConfigSchemaCompletionItem
import fleet.schema.frontend.api.ConfigSchemaCompletionProvider
import fleet.schema.frontend.api.ConfigSchemaLocation
import fleet.util.capitalizeLocaleAgnostic

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.serialization.builtins.serializer

object NameCompletionProvider : ConfigSchemaCompletionProvider {
  /**
   * An empty flow, so the name field gets no suggestions.
   */
  override fun provideCompletion(location: ConfigSchemaLocation): Flow<ConfigSchemaCompletionItem> = emptyFlow()

  override fun provideDefaultValue(zip: ConfigZipper): ConfigZipper? {
    val parentConfig = zip.getParentRunConfig()
    val runConfigType = parentConfig?.get("type")?.asString()

    // Fallback order is the task type entity's title builder, then the schema's suggested name,
    // then the type plus " configuration" capitalized, e.g. type gradle with neither gives "Gradle
    // configuration"; with no type at all the name is "Configuration".
    val newName = (if (runConfigType != null) {
      val taskTypeId = TaskTypeId(runConfigType)
      val entity = entity(TaskTypeEntity.idAttr, taskTypeId)
      // the entity's default title is only used when run v2 is enabled
      val defaultTitle = entity?.defaultTitleBuilder?.invoke(parentConfig)?.takeIf { queryFrontendSettings(runV2EnabledKey) }
      defaultTitle
        ?: TaskType(runConfigType).schema()?.suggestName()
        ?: "$runConfigType configuration".capitalizeLocaleAgnostic()
    }
    else {
      "Configuration"
    }).let { newName ->
      val root = zip.getRootObject()
      // A missing root object yields an empty set, so no existing name is excluded.
      val usedConfigNames = root?.getDeclaredRunConfigNames().orEmpty().toSet()
      newName.uniqueRunConfigTitle(usedConfigNames)
    }
    // The chosen name is returned encoded as a string value.
    return newName.toConfigZipper(String.serializer())
  }
}
