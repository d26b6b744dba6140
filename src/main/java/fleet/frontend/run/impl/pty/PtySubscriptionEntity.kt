/*
 * Stores one PTY output subscription as an entity, linking a subscriber to the attacher used to
 * reach its output and to the live subscription object. The owner reference is unique and
 * cascade-deleting, so a subscriber has at most one such entity, and that entity is removed with
 * the subscriber.
 */
package fleet.frontend.run.impl.pty

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.common.run.api.output.PtyOutputSubscriberEntity

internal data class PtySubscriptionEntity(override val eid: EID) : Entity {
  val owner: PtyOutputSubscriberEntity by ownerAttr
  val attacher: TmpAttacher by attacherAttr
  val connection: PtyOutputSubscriptionImpl by connectionAttr

  companion object : EntityType<PtySubscriptionEntity>(PtySubscriptionEntity::class, ::PtySubscriptionEntity) {
    val ownerAttr = requiredRef<PtyOutputSubscriberEntity>("owner", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
    val attacherAttr = requiredTransient<TmpAttacher>("attacher")
    val connectionAttr = requiredTransient<PtyOutputSubscriptionImpl>("connection")
  }
}
