/*
 * Registers PtyOutputSubscriptionEntity as an entity type through the provider's type list.
 */
package fleet.frontend.run.api.pty

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object PtyOutputSubscriptionEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>> get() = listOf(PtyOutputSubscriptionEntity)
}
