package fleet.common.run.impl.build

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import fleet.common.run.api.output.PtyOutputSubscriberEntity
import kotlinx.serialization.builtins.serializer

/** A build whose output is shown; its markup adds build error links. */
data class BuildProgressEntity(override val eid: EID) : PtyOutputSubscriberEntity {
  val title: String by titleAttr

  companion object : EntityType<BuildProgressEntity>(BuildProgressEntity::class, ::BuildProgressEntity) {
    val titleAttr = requiredValue("title", String.serializer())
  }
}
