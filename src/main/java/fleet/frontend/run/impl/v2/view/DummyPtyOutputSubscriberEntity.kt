/*
 * Durable entity with no attributes of its own, used purely as a PtyOutputSubscriberEntity.
 */
package fleet.frontend.run.impl.v2.view

import com.jetbrains.rhizomedb.EID
import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.kernel.DurableEntityType

data class DummyPtyOutputSubscriberEntity(override val eid: EID) : PtyOutputSubscriberEntity {
  companion object : DurableEntityType<DummyPtyOutputSubscriberEntity>(DummyPtyOutputSubscriberEntity::class)
}
