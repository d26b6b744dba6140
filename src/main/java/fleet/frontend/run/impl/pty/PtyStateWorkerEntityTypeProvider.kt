/*
 * Registers PtySubscriptionEntity with the entity database through the EntityTypeProvider
 * interface.
 */
package fleet.frontend.run.impl.pty

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object PtyStateWorkerEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<out Entity>>
    get() = listOf(PtySubscriptionEntity)
}
