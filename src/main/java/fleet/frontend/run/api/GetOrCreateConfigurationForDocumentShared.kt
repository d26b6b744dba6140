/*
 * Within a shared change, returns the document's provided run configuration for the task
 * descriptor, creating it if none exists. An existing entry has only its type and location
 * rewritten, so its name, owner and project root stay as they were. A new entry is named after the
 * descriptor, owned by the document's workspace root or else the document itself, and tied to a
 * shared project root. A ConfigurationComposition then links the new entry to the document.
 */
package fleet.frontend.run.api

import com.jetbrains.rhizomedb.entities
import fleet.api.LocationInFile
import fleet.api.topology.fqn
import fleet.common.document.DocumentEntity
import fleet.common.fs.findWorkspaceRootEntity
import fleet.common.run.api.ProvidedRunConfigEntity
import fleet.common.run.api.RunConfigEntity
import fleet.common.run.impl.ConfigurationComposition
import fleet.common.services.DocumentServiceInfoEntity
import fleet.kernel.SharedChangeScope
import fleet.protocol.run.RunTaskCollectorApi
import fleet.protocol.run.TaskDescriptor

internal class GetOrCreateConfigurationForDocumentShared(
  private val document: DocumentEntity,
  private val taskDescriptor: TaskDescriptor,
  private val location: LocationInFile?,
) : (SharedChangeScope) -> ProvidedRunConfigEntity by (fun(shared: SharedChangeScope): ProvidedRunConfigEntity {
  val current = document.lookupProvidedRunConfig(taskDescriptor)
  return if (current != null) {
    // existing config: refresh its type and location
    with(shared) {
      current[RunConfigEntity.typeAttr] = taskDescriptor.type
      current[ProvidedRunConfigEntity.locationAttr] = location
    }
    current
  }
  else {
    shared.new(ProvidedRunConfigEntity) {
      it[RunConfigEntity.nameAttr] = taskDescriptor.name
      it[RunConfigEntity.typeAttr] = taskDescriptor.type
      it[ProvidedRunConfigEntity.locationAttr] = location
      it[ProvidedRunConfigEntity.sharedProjectRootEntityAttr] = run {
        // Takes the first service info of this document that offers RunTaskCollectorApi; first()
        // throws if there is none, and again if it has no shared project roots.
        val dsie = DocumentServiceInfoEntity.documentEntityAttr.entities(document).first { dsie ->
          dsie.apis[RunTaskCollectorApi.fqn] != null
        }
        dsie.sharedProjectRootEntities.first()
      }
      it[ProvidedRunConfigEntity.ownerAttr] = (document.findWorkspaceRootEntity() ?: document)
    }.also { runConfig ->
      // link the config to the document unless a composition already does
      val needComposition = ConfigurationComposition.runConfigurationAttr.entities(runConfig).none { composition ->
        composition.owner == document
      }

      if (needComposition) {
        shared.new(ConfigurationComposition) {
          it[ConfigurationComposition.ownerAttr] = document
          it[ConfigurationComposition.runConfigurationAttr] = runConfig
        }
      }
    }
  }
})
