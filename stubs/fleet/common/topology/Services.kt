// Stand-in for the host's service registry (fleet.common.topology): the APIs that back ends offer,
// kept as entities so that queries follow them as they come and go.
package fleet.common.topology

import com.jetbrains.rhizomedb.*
import fleet.kernel.rete.Query
import fleet.kernel.rete.map
import fleet.rpc.RemoteApiDescriptor
import kotlinx.serialization.builtins.serializer

/** One API offered by a [provider] (the back end, or host, that serves it). */
data class ServiceEntity(override val eid: EID) : Entity {
  val apiName: String by apiNameAttr
  val api: Any by apiAttr
  val meta: Any? by metaAttr
  val provider: Entity by providerAttr

  companion object : EntityType<ServiceEntity>(ServiceEntity::class, ::ServiceEntity) {
    val apiNameAttr = requiredValue("apiName", String.serializer(), Indexing.INDEXED)
    val apiAttr = requiredTransient<Any>("api")
    val metaAttr = optionalTransient<Any>("meta")
    val providerAttr = requiredRef<Entity>("provider", RefFlags.CASCADE_DELETE_BY)
  }
}

/** A service offering the API [A]. */
data class Service<A : Any>(val entity: ServiceEntity) {
  @Suppress("UNCHECKED_CAST")
  val api: A get() = entity.api as A
  val provider: Entity get() = entity.provider

  fun proxy(): A = api
}

val Service<*>.meta: Any? get() = entity.meta

/** Every service that offers the API of [descriptor]. */
fun <A : Any> each(descriptor: RemoteApiDescriptor<A>): Query<Service<A>> =
  fleet.kernel.rete.queryMany { entities(ServiceEntity.apiNameAttr, descriptor.apiName) }.map { Service<A>(it) }

/** Offers [api] as a service of [provider]; it goes away with the provider. */
fun <A : Any> ChangeScope.registerService(provider: Entity, descriptor: RemoteApiDescriptor<A>, api: A, meta: Any? = null): ServiceEntity =
  new(ServiceEntity) {
    set(ServiceEntity.apiNameAttr, descriptor.apiName)
    set(ServiceEntity.apiAttr, api)
    set(ServiceEntity.metaAttr, meta)
    set(ServiceEntity.providerAttr, provider)
  }
