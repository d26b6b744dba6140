/*
 * Supplies TaskTypeEntity and TaskModifierEntity as entity types through EntityTypeProvider.
 */
package fleet.frontend.run.api.v2

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object RunEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>>
    get() = listOf(TaskTypeEntity, TaskModifierEntity)
}
