package fleet.frontend.run.api.v2.internal

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

/**
 * Supplies PtyOutputViewFlavorEntity as the single entity type listed by this provider.
 */
object PtyOutputViewFlavorEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>> = listOf(
    PtyOutputViewFlavorEntity,
  )
}
