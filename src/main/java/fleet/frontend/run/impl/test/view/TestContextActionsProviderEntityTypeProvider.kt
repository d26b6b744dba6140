/*
 * Registers the test context actions provider entity type with the database.
 */
package fleet.frontend.run.impl.test.view

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

internal object TestContextActionsProviderEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>> = listOf(TestContextActionsProviderEntity)
}
