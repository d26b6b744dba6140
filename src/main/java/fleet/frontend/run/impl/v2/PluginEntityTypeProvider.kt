/*
 * Contributes TestEntity as the only entity type this provider declares.
 */
package fleet.frontend.run.impl.v2

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object PluginEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>> = listOf(TestEntity)
}
