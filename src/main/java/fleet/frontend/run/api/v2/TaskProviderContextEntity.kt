/*
 * Persists a provider context as an entity with a unique id and its transient serializer, and
 * rebuilds the context from it.
 */
package fleet.frontend.run.api.v2

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

class TaskProviderContextEntity(override val eid: Int) : Entity {

  companion object : EntityType<TaskProviderContextEntity>(TaskProviderContextEntity::class, ::TaskProviderContextEntity) {
    val contextIdAttr by requiredValue(String.serializer(), Indexing.UNIQUE)
    val serializerAttr by requiredTransient<KSerializer<*>>()

    /**
     * Looks the entity up by the unique context id; the result is null when no entity has that id.
     */
    fun byContext(context: TaskProviderContext<*>): TaskProviderContextEntity? {
      return contextIdAttr.entity(context.id)
    }
  }

  val contextId by contextIdAttr

  val serializer by serializerAttr

  /**
   * The stored serializer is untyped, so it is cast unchecked to KSerializer<Any>.
   */
  fun reify(): TaskProviderContext<Any> {
    return TaskProviderContext(contextId, serializer as KSerializer<Any>)
  }
}
