/*
 * Joins one task provider to one context it handles and holds the factory that turns a context
 * value into a TasksSubscription resource. byContext collects these joins for a context across all
 * providers by going through the context's entity.
 */
package fleet.frontend.run.api.v2

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.entities
import fleet.util.async.Resource

public class TaskProviderContextImplEntity(override val eid: EID) : Entity {

  val provider: TaskProviderEntity by providerAttr

  val context: TaskProviderContextEntity by contextAttr

  val impl: (Any) -> Resource<TasksSubscription> by implAttr

  companion object : EntityType<TaskProviderContextImplEntity>(TaskProviderContextImplEntity::class, ::TaskProviderContextImplEntity) {

    val providerAttr = requiredRef<TaskProviderEntity>("provider")

    val contextAttr = requiredRef<TaskProviderContextEntity>("context")

    /**
     * Unlike the ref attributes, this holds a function value and is declared transient, with no
     * serializer.
     */
    val implAttr = requiredTransient<(Any) -> Resource<TasksSubscription>>("impl")

    /**
     * Returns an empty set when no entity exists yet for this context.
     */
    fun byContext(context: TaskProviderContext<*>): Set<TaskProviderContextImplEntity> =
      TaskProviderContextEntity.byContext(context)?.let { contextEntity ->
        contextAttr.entities(contextEntity)
      } ?: emptySet()

  }
}
