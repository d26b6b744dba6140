/*
 * Describes one v1 ad-hoc run task provider as a database entity: the media type it serves, a
 * priority that ranks it against other providers, and a function that maps a document and a Long
 * to a run task or null.
 */
package fleet.frontend.run.impl

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing

import fleet.api.workspace.document.MediaType
import fleet.common.document.DocumentEntity
import fleet.protocol.run.RunTask

import kotlinx.serialization.builtins.serializer

/** An ad-hoc run task provider for the documents of one media type (v1). */
data class AdhocRunTaskProviderEntity(override val eid: EID) : Entity {
  val priority: Int by priorityAttr
  val provider: suspend (DocumentEntity, Long) -> RunTask? by providerAttr

  companion object : EntityType<AdhocRunTaskProviderEntity>(AdhocRunTaskProviderEntity::class, ::AdhocRunTaskProviderEntity) {
    /**
     * Indexed, so providers can be looked up by media type.
     */
    val mediaTypeAttr = requiredValue("mediaType", MediaType.serializer(), Indexing.INDEXED)
    val priorityAttr = requiredValue("priority", Int.serializer())
    val providerAttr = requiredTransient<suspend (DocumentEntity, Long) -> RunTask?>("provider")
  }
}
