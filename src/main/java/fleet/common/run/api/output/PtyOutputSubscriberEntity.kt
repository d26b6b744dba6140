package fleet.common.run.api.output

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import kotlinx.serialization.builtins.serializer

/** An entity that shows a pty output: a run node, a terminal tab, an output view. */
interface PtyOutputSubscriberEntity : Entity

/** The progress of the work whose output [owner] shows; a negative [ratio] means unknown. */
data class ProgressOutputEntity(override val eid: EID) : Entity {
  val owner: PtyOutputSubscriberEntity by ownerAttr
  val ratio: Float by ratioAttr

  companion object : EntityType<ProgressOutputEntity>(ProgressOutputEntity::class, ::ProgressOutputEntity) {
    val ownerAttr = requiredRef<PtyOutputSubscriberEntity>("owner", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
    val ratioAttr = requiredValue("ratio", Float.serializer())
  }
}

val PtyOutputSubscriberEntity.progressOutputEntity: ProgressOutputEntity?
  get() = entity(ProgressOutputEntity.ownerAttr, this)
