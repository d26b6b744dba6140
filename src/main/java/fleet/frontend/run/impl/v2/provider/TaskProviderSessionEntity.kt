/*
 * Session entity for a task provider. It references a set of single-provider lifetime entities and
 * keeps in-memory values as transient attributes: the query for provider contexts, the resolved
 * context and its value, and a channel used for invalidation signals.
 */
package fleet.frontend.run.impl.v2.provider

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.frontend.run.api.v2.TaskProviderContext
import fleet.frontend.run.api.v2.TaskProviderContextImplEntity
import fleet.kernel.rete.Query
import kotlinx.coroutines.channels.Channel

class TaskProviderSessionEntity(override val eid: EID) : Entity {
  companion object : EntityType<TaskProviderSessionEntity>(TaskProviderSessionEntity::class) {
    /**
     * The stored attribute name is singleSessions, not lifetimes; renaming the string changes the
     * schema key while the Kotlin names stay the same.
     */
    val lifetimesAttr: Many<SingleTaskProviderLifetimeEntity> = manyRef("singleSessions")
    val contextProviderQueryAttr: Required<Query<TaskProviderContextImplEntity>> = requiredTransient("contextProviderQuery")
    val contextAttr: Required<TaskProviderContext<*>> = requiredTransient("context")
    val providerContextValueAttr: Required<Any> = requiredTransient("providerContextValue")
    /**
     * Unit elements carry no data, so each send is only a signal.
     */
    val invalidationChannelAttr: Required<Channel<Unit>> = requiredTransient("invalidationChannel")
  }

  val lifetimes: Set<SingleTaskProviderLifetimeEntity> by lifetimesAttr
  val contextProviderQuery: Query<TaskProviderContextImplEntity> by contextProviderQueryAttr
  val context: TaskProviderContext<*> by contextAttr
  val providerContextValue: Any by providerContextValueAttr
  val invalidationChannel: Channel<Unit> by invalidationChannelAttr
}
