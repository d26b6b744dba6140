/*
 * Offers completion for a run config's dependency list. It finds the enclosing run configuration
 * and the document root through the location's zipper, then emits one item for each declared run
 * configuration name, each with a priority.
 */
package fleet.frontend.run.impl.config

import fleet.api.codeinsight.StandardProtocolIcons
import fleet.schema.common.api.toConfigZipper
import fleet.schema.frontend.api.ConfigSchemaCompletionItem
import fleet.schema.frontend.api.ConfigSchemaCompletionProvider
import fleet.schema.frontend.api.ConfigSchemaLocation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

import kotlinx.serialization.builtins.serializer

internal object DependsOnCompletionProvider : ConfigSchemaCompletionProvider {
  override fun provideCompletion(location: ConfigSchemaLocation): Flow<ConfigSchemaCompletionItem> {
    val zip = location.zipper
    // The work runs only when the flow is collected.
    return flow<ConfigSchemaCompletionItem> {
      // Outside a run configuration, or without a root object, the flow completes with no items.
      val config = zip.getParentRunConfig() ?: return@flow
      val rootObject = zip.getRootObject() ?: return@flow
      val configNames = rootObject.getDeclaredRunConfigNames()
      val alreadyDepends = config.getDependOnTasks()
      val taskName = config.getRunConfigName()
      for (name in configNames) {
        // the config itself and configs it already depends on are ranked apart from the rest
        val itemPriority = if (name != taskName && name !in alreadyDepends) {
          0L
        }
        else {
          2L
        }
        emit(completionItem(name, itemPriority))
      }
    }
  }

  private fun completionItem(name: String, itemPriority: Long): ConfigSchemaCompletionItem = ConfigSchemaCompletionItem.build {
    presentableText = name
    icon = StandardProtocolIcons.field
    typeText = "configuration"
    priority = itemPriority
    name.toConfigZipper(String.serializer())
  }
}
