/*
 * Supplies this package's two entity types for registration; any new entity type here must join
 * this list.
 */
package fleet.frontend.run.impl.v2.view

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object PtyOutputViewEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>>
    get() = listOf(
      DummyPtyOutputSubscriberEntity,
      PtyOutputViewEntity
    )
}
