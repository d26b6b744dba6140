/*
 * Exposes the provided-task, session and lifetime entity types to the database through
 * EntityTypeProvider.
 */
package fleet.frontend.run.impl.v2.provider

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object RunTaskProviderWorkerEntityTypeProvider : EntityTypeProvider {
    override val entityTypes: List<EntityType<*>>
        get() = listOf(ProvidedRunTaskEntity, TaskProviderSessionEntity, SingleTaskProviderLifetimeEntity)
}
