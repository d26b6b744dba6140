/*
 * Stores, as a database entity, which subscriber lifetime watches which PtyOutput and through
 * which in-memory subscription object.
 */
package fleet.frontend.run.api.pty

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags

import fleet.navigation.common.api.PtyOutput

internal class PtyOutputSubscriptionEntity(override val eid: Int) : Entity {
  val subscription: PtyOutputSubscription by subscriptionAttr
  val ptyOutput: PtyOutput by ptyOutputAttr

  companion object : EntityType<PtyOutputSubscriptionEntity>(PtyOutputSubscriptionEntity::class, ::PtyOutputSubscriptionEntity) {
    /**
     * UNIQUE allows at most one subscription entity per lifetime, and CASCADE_DELETE_BY removes it
     * when the lifetime entity is deleted.
     */
    val lifetimeAttr: Attributes<PtyOutputSubscriptionEntity>.Required<Entity> = requiredRef("lifetime", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
    /**
     * Indexed so the subscription for an output can be found by value.
     */
    val ptyOutputAttr: Attributes<PtyOutputSubscriptionEntity>.Required<PtyOutput> = requiredValue("ptyOutput", PtyOutput.serializer(), Indexing.INDEXED)
    /**
     * Transient: the live object is held in memory and not serialized.
     */
    val subscriptionAttr: Attributes<PtyOutputSubscriptionEntity>.Required<PtyOutputSubscription> = requiredTransient("subscription")
  }
}
