/*
 * Rhizome entity that points to a single TaskProviderSessionEntity through the required "session"
 * reference.
 */
package fleet.frontend.run.impl.v2.provider

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

internal data class CurrentFileSessionEntity(override val eid: EID) : Entity {
  companion object : EntityType<CurrentFileSessionEntity>(CurrentFileSessionEntity::class, ::CurrentFileSessionEntity) {
    /**
     * Required, so an entity of this type cannot exist without a session to point to.
     */
    val sessionAttr: Required<TaskProviderSessionEntity> = requiredRef("session")
  }
  val session: TaskProviderSessionEntity by sessionAttr
}
