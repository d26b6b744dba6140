/*
 * Database entity for a registered task provider, holding its id and priority. Its context
 * handlers are not stored here but found by looking up the join entities whose providerAttr points
 * at it.
 */
package fleet.frontend.run.api.v2

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities
import fleet.protocol.run.v2.TaskProviderId
import kotlinx.serialization.builtins.serializer

public class TaskProviderEntity(override val eid: EID) : Entity {

    val id: TaskProviderId by idAttr

    val priority: Int by priorityAttr

    val contextProviders: Set<TaskProviderContextImplEntity>
        get() = TaskProviderContextImplEntity.providerAttr.entities(this)

    companion object : EntityType<TaskProviderEntity>(TaskProviderEntity::class, ::TaskProviderEntity) {

        // Indexed as unique, so an id identifies a single provider entity.
        val idAttr = requiredValue("id", TaskProviderId.serializer(), Indexing.UNIQUE)

        val priorityAttr = requiredValue("priority", Int.serializer())
    }
}
