package fleet.frontend.run.api.v2.internal

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

/**
 * Lists PtyOutputViewFlavorEntity so rhizomedb registers its entity type.
 */
object PtyOutputViewEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>> = listOf(
    PtyOutputViewFlavorEntity,
  )
}
