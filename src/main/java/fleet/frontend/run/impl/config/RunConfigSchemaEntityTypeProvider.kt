/*
 * Registers RunConfigSchemaEntity as the only entity type this provider exposes to rhizomedb.
 */
package fleet.frontend.run.impl.config

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

internal object RunConfigSchemaEntityTypeProvider : EntityTypeProvider {

  override val entityTypes: List<EntityType<*>> = listOf(
    RunConfigSchemaEntity,
  )
}
