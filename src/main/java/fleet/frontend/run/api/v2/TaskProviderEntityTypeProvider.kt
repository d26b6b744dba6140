/*
 * Lists the three task-provider entity types so the database can register them through
 * EntityTypeProvider.
 */
package fleet.frontend.run.api.v2

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

internal object TaskProviderEntityTypeProvider : EntityTypeProvider {

  override val entityTypes: List<EntityType<*>> =
    listOf(
      TaskProviderEntity,
      TaskProviderContextImplEntity,
      TaskProviderContextEntity,
    )
}
