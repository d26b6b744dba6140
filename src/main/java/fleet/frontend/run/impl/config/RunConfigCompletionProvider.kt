/*
 * Ranks a run-config task type for typed-object completion by combining two cached database
 * queries into one Long priority. The major part is 0 when the project directory derived from the
 * file already holds a config of that type, whether provided, task-based or in the file's own
 * document, and 1 otherwise. The minor part is 0, 1 or 2 depending on whether the type's plugin
 * layer is reached through a configurator of that project root, of any project root, or of none.
 * The two parts are combined as major * 10 + minor, so the major part always dominates.
 */
package fleet.frontend.run.impl.config

import com.jetbrains.rhizomedb.CachedQuery
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.Q
import com.jetbrains.rhizomedb.cachedQuery
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.api.parent
import fleet.common.document.DocumentFileEntity
import fleet.common.fs.SharedConfiguratorEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.ProvidedRunConfigEntity
import fleet.common.run.api.RunTaskConfigEntity
import fleet.common.run.impl.DocumentBasedRunConfigGroupEntity
import fleet.common.run.impl.RunConfigDocumentEntity
import fleet.frontend.run.api.pluginLayer
import fleet.frontend.run.impl.isRunConfig
import fleet.kernel.plugins.LoadedPluginEntity
import fleet.kernel.plugins.PluginLayerEntity
import fleet.protocol.run.TaskType
import fleet.schema.frontend.api.internal.TypedObjectCompletionProvider

object RunConfigCompletionProvider : TypedObjectCompletionProvider() {
  /**
   * The minor part stays within 0..2, so multiplying the major part by 10 keeps the ranks apart.
   * For example, an existing config plus a plugin in the same root gives 0 * 10 + 0 = 0, and a
   * null fileAddress gives 1 * 10 + 1 or 2, so 11 or 12.
   */
  override fun providePriority(typeName: String, fileAddress: FileAddress?): Long =
    getPriorityMajor(typeName, fileAddress) * 10 + getPriorityMinor(typeName, fileAddress)

  private fun getPriorityMajor(typeName: String, fileAddress: FileAddress?): Long =
    fileAddress?.getRunConfigProjectDir()?.let { cachedQuery(CachedOtherConfigExists(typeName, it, fileAddress)) }?.let { if (it) 0L else 1L } ?: 1L

  private fun getPriorityMinor(typeName: String, fileAddress: FileAddress?): Long {
    val projectRootAddress: FileAddress? = fileAddress?.getRunConfigProjectDir()
    // Lower is a better match: 0 if the task type's plugin is configured for the project root of 'fileAddress', 1 if for any project root, 2 otherwise.
    return if (projectRootAddress != null && cachedQuery(CachedTaskTypeInFileAddress(typeName, projectRootAddress)))
      0
    else if (cachedQuery(CachedTaskTypeInAnyProjectRoot(typeName)))
      1
    else
      2
  }

  /**
   * A run-config file's project directory is its grandparent. Any other file's project directory
   * is its parent.
   */
  private fun FileAddress.getRunConfigProjectDir(): FileAddress? =
    if (this.isRunConfig) {
      this.parent()?.parent()
    } else {
      this.parent()
    }

  /**
   * Being a data class, queries built from equal type id, root and file compare equal.
   */
  private data class CachedOtherConfigExists(
    val runTaskTypeId: String,
    val projectRootAddress: FileAddress,
    val runFileAddress: FileAddress
  ) : CachedQuery<Boolean> {
    override fun DbContext<out Q>.query(): Boolean {
      // Is there a provided or task-based run config for this task type in the project root?
      val anyProvidedOrRunTaskBased: Boolean =
        entities(SharedProjectRootEntity.fileAddressAttr, projectRootAddress).any { projectRoot ->
          entities(ProvidedRunConfigEntity.sharedProjectRootEntityAttr, projectRoot).any { it.type.id == runTaskTypeId } or
          // `or` does not short-circuit, so both entity lists are scanned even when the first
          // already matched.
          entities(RunTaskConfigEntity.sharedProjectRootEntityAttr, projectRoot).any { it.type.id == runTaskTypeId }
        }

      // Is there a document-based run config for this task type in the run file?
      val anyInDocument = entity(DocumentFileEntity.fileAddressAttr, runFileAddress)?.let { fileEntity ->
        fileEntity.document?.let { document -> entity(RunConfigDocumentEntity.documentAttr, document) }?.let { docBased ->
          entity(DocumentBasedRunConfigGroupEntity.runDocumentAttr, docBased)?.let { rc ->
            rc.configs().any { it.type.id == runTaskTypeId }
          }
        }
      }

      // anyInDocument is null when the file has no document entity, the document is not a
      // run-config document, or it has no group. Null counts as false here.
      return anyProvidedOrRunTaskBased || anyInDocument == true
    }
  }

  private data class CachedTaskTypeInAnyProjectRoot(val runTaskTypeId: String) : CachedQuery<Boolean> {
    override fun DbContext<out Q>.query(): Boolean {
      // A task type with no plugin layer is never considered configured.
      val taskPluginLayer = TaskType(runTaskTypeId).pluginLayer() ?: return false
      return SharedProjectRootEntity.all().any { projectRootEntity ->
        projectRootEntity.hasPluginLayerEntity(taskPluginLayer)
      }
    }
  }

  private data class CachedTaskTypeInFileAddress(val runTaskTypeId: String, val fileAddress: FileAddress) : CachedQuery<Boolean> {
    override fun DbContext<out Q>.query(): Boolean {
      val taskPluginLayer = TaskType(runTaskTypeId).pluginLayer() ?: return false
      return entities(SharedProjectRootEntity.fileAddressAttr, fileAddress).any { projectRootEntity ->
        projectRootEntity.hasPluginLayerEntity(taskPluginLayer)
      }
    }
  }

  /**
   * Follows each configurator id to its shared configurator, then to the plugin name, the loaded
   * plugin and that plugin's layers. Any missing link makes that configurator count as false.
   */
  private fun SharedProjectRootEntity.hasPluginLayerEntity(pluginLayerEntity: PluginLayerEntity): Boolean {
    return configurators.any { configuratorId ->
      entity(SharedConfiguratorEntity.configuratorIdAttr, configuratorId)?.pluginName
             ?.let { entity(LoadedPluginEntity.pluginNameAttr, it) }
             ?.let { entities(PluginLayerEntity.pluginAttr, it) }
             ?.contains(pluginLayerEntity) == true
    }
  }

}
