/*
 * Registers the run-related entity types with the database through the EntityTypeProvider hook.
 */
package fleet.frontend.run.api

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider
import fleet.frontend.run.impl.AdhocRunTaskProviderEntity
import fleet.frontend.run.impl.RunTabEntity

object RunnerEntityTypeProvider : EntityTypeProvider {
  /**
   * The getter builds a fresh list on every read rather than caching one.
   */
  override val entityTypes: List<EntityType<*>>
    get() =
      listOf(
        RunProgressEntity,
        RunTaskEntity,
        RunVisibilityModifierEntity,
        RunOutputModifierEntity,
        AdhocRunTaskProviderEntity,
        RunTabEntity,
      )
}
