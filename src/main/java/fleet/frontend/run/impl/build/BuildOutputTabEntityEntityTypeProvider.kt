/*
 * Reports BuildOutputTabEntity as the single entity type in this EntityTypeProvider's entityTypes
 * list.
 */
package fleet.frontend.run.impl.build

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object BuildOutputTabEntityEntityTypeProvider : EntityTypeProvider {
    override val entityTypes: List<EntityType<*>> = listOf(BuildOutputTabEntity)
}
