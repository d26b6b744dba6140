/*
 * Supplies CurrentFileSessionEntity and CurrentRelaunchTaskEntity as the entity types of this
 * EntityTypeProvider.
 */
package fleet.frontend.run.impl.v2.provider

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object RunActionWorkersEntityTypeProvider : EntityTypeProvider {
  /**
   * A getter, so each read builds a new list.
   */
  override val entityTypes: List<EntityType<*>> get() {
    return listOf(CurrentFileSessionEntity, CurrentRelaunchTaskEntity)
  }
}
