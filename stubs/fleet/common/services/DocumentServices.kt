// Stand-in for the host's document services (fleet.common.services): which back-end services serve
// a document; the back end (here, whoever opens the document) records them.
package fleet.common.services

import com.jetbrains.rhizomedb.*
import fleet.common.document.DocumentEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.Service
import fleet.common.topology.ServiceEntity
import fleet.rpc.RemoteApiDescriptor

data class DocumentServiceInfoEntity(override val eid: EID) : Entity {
  /** The services of this document, by API name. */
  val apis: Map<String, ServiceEntity> by apisAttr
  val sharedProjectRootEntities: Set<SharedProjectRootEntity> by sharedProjectRootEntitiesAttr

  companion object : EntityType<DocumentServiceInfoEntity>(DocumentServiceInfoEntity::class, ::DocumentServiceInfoEntity) {
    val documentEntityAttr = requiredRef<DocumentEntity>("documentEntity", RefFlags.CASCADE_DELETE_BY)
    val apisAttr = requiredTransient<Map<String, ServiceEntity>>("apis")
    val sharedProjectRootEntitiesAttr = manyRef<SharedProjectRootEntity>("sharedProjectRootEntities")
  }
}

/** The services of [document] that offer the API of [descriptor]. */
fun <A : Any> documentServices(descriptor: RemoteApiDescriptor<A>, document: DocumentEntity): List<Service<A>> =
  entities(DocumentServiceInfoEntity.documentEntityAttr, document)
    .mapNotNull { it.apis[descriptor.apiName]?.takeIfExists() }
    .map { Service(it) }
