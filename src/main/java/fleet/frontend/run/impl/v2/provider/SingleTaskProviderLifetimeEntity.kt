/*
 * Database entity for one lifetime of a task provider context, identified by its provider and
 * context value, with a persisted status and per-task dependencies.
 */
package fleet.frontend.run.impl.v2.provider

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.frontend.run.api.v2.TaskProviderContextImplEntity
import fleet.protocol.run.v2.TaskDescriptor

class SingleTaskProviderLifetimeEntity(override val eid: Int) : Entity {
  companion object : EntityType<SingleTaskProviderLifetimeEntity>(
    SingleTaskProviderLifetimeEntity::class,
    ::SingleTaskProviderLifetimeEntity,
  ) {
    val providerAttr = requiredRef<TaskProviderContextImplEntity>("contextProvider")
    /**
     * Transient attribute holding an arbitrary object, which is matched by its serialized form
     * when lifetimes are looked up.
     */
    val providerContextValueAttr = requiredTransient<Any>("providerContextValue")
    /**
     * Defaults to NOT_STARTED when no status is given at creation.
     */
    val lifetimeStatusAttr = requiredValue("lifetimeStatus", LifetimeStatus.serializer()) { LifetimeStatus.NOT_STARTED }
    val taskDependenciesAttr = requiredTransient<Map<TaskDescriptor, LifetimeDependencies>>("taskDependencies")
  }

  val provider: TaskProviderContextImplEntity by providerAttr
  val providerContextValue: Any by providerContextValueAttr
  val lifetimeStatus: LifetimeStatus by lifetimeStatusAttr
  val taskDependencies: Map<TaskDescriptor, LifetimeDependencies> by taskDependenciesAttr
}
