/*
 * Database entity that links a channel of parsing tasks to one PTY output subscriber.
 */
package fleet.frontend.run.impl.pty

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags

import fleet.common.run.api.output.PtyOutputSubscriberEntity

import kotlinx.coroutines.channels.ReceiveChannel

internal data class ParsingTasksEntity(override val eid: EID) : Entity {
  @Suppress("UNUSED_VARIABLE", "PropertyName")
  companion object : EntityType<ParsingTasksEntity>(ParsingTasksEntity::class, { eid -> ParsingTasksEntity(eid) }) {
    // UNIQUE allows one such entity per owner; CASCADE_DELETE_BY deletes it together with its
    // owner.
    val ownerAttr = requiredRef<PtyOutputSubscriberEntity>("owner", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)

    // The channel is a live object, so it is stored as a transient attribute.
    val channelAttr = requiredTransient<ReceiveChannel<ParsingTask>>("channel")
  }

  val owner: PtyOutputSubscriberEntity by ownerAttr

  val channel: ReceiveChannel<ParsingTask> by channelAttr
}
