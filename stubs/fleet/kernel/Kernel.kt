// Stand-in for the host's kernel (fleet.kernel): transactions over the one entity store of this
// process, sagas bound to entities, and waits that follow the store as it changes.
package fleet.kernel

import com.jetbrains.rhizomedb.*
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.query
import fleet.util.UID
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.serializer
import kotlin.time.Duration.Companion.seconds

/** A change of the state shared with the back end; here the same store. */
class SharedChangeScope internal constructor() : ChangeScope()

/** Runs [body] as one transaction of the store. */
suspend fun <T> change(body: ChangeScope.() -> T): T = changeStore(body)

fun <T> ChangeScope.shared(body: SharedChangeScope.() -> T): T = SharedChangeScope().body()

/** Runs changes, now or later. */
interface Transactor {
  fun <T> changeAsync(body: ChangeScope.() -> T): Deferred<T>
}

private object StoreTransactor : Transactor {
  override fun <T> changeAsync(body: ChangeScope.() -> T): Deferred<T> = CompletableDeferred(changeStore(body))
}

fun transactor(): Transactor = StoreTransactor

/** Deletes [dependent] when [owner] is deleted. */
fun ChangeScope.cascadeDelete(owner: Entity, dependent: Entity) {
  Db.cascade(owner.eid, dependent.eid)
}

/** Runs [body] once for [key]; a later call with an equal key in the same change gets the first result. */
fun <T> ChangeScope.withKey(key: Any, body: () -> T): T = body()

/** A stable id of an entity, made from its eid. */
fun Entity.deprecatedUid(): UID = UID.fromString("entity-$eid")

/** Runs [body] while every entity in [entities] exists; cancelled as soon as one is deleted. */
suspend fun <T> withEntities(vararg entities: Entity, body: suspend CoroutineScope.() -> T): T = coroutineScope {
  val watcher = launch {
    query { entities.all { it.exists() } }.asValuesFlow().first { !it }
    throw EntityDoesNotExistException("One of ${entities.toList()} was deleted")
  }
  try {
    body()
  }
  finally {
    watcher.cancel()
  }
}

/** Like [withEntities], but gives null when an entity is deleted before [body] completes. */
suspend fun <T> tryWithEntities(vararg entities: Entity, body: suspend CoroutineScope.() -> T): T? =
  try {
    withEntities(*entities, body = body)
  }
  catch (e: EntityDoesNotExistException) {
    null
  }

/** Launches [body] bound to [entities]: it is cancelled when one of them is deleted. */
fun CoroutineScope.saga(vararg entities: Entity, body: suspend CoroutineScope.() -> Unit): Job = launch {
  tryWithEntities(*entities, body = body)
}

/** Runs [body] in [scope], bound to [entities], and waits for it. */
suspend fun saga(scope: CoroutineScope, vararg entities: Entity, body: suspend CoroutineScope.() -> Unit) {
  scope.saga(*entities, body = body).join()
}

/** Launches [body] in [scope], bound to [entities]; what it gives is dropped. */
@JvmName("sagaOf")
fun <T> saga(scope: CoroutineScope, entities: Array<out Entity>, body: suspend CoroutineScope.() -> T): Job =
  scope.saga(*entities) { body() }

suspend fun waitFor(condition: () -> Boolean) {
  query(condition).asValuesFlow().first { it }
}

suspend fun <T : Any> waitForNotNull(value: () -> T?): T = query(value).asValuesFlow().first { it != null }!!

suspend fun <T : Any> waitForNotNullWithTimeout(value: () -> T?): T = withTimeout(30.seconds) { waitForNotNull(value) }

fun <T> queryAsFlow(body: () -> T): Flow<T> = query(body).asValuesFlow()

/** Keeps one coroutine per entity of [type] while the entity exists. */
suspend fun <E : Entity> launchOnEachEntity(type: EntityType<E>, body: suspend CoroutineScope.(E) -> Unit) {
  fleet.kernel.rete.each(type).launchOnEach(body)
}

@JvmName("launchOnEachEntityOf")
suspend fun <E : Entity> EntityType<E>.launchOnEachEntity(body: suspend CoroutineScope.(E) -> Unit) = launchOnEachEntity(this, body)

/** Entities that outlive a session: they carry the key of the storage they are kept in. */
object Durable : Mixin<Entity>(Entity::class) {
  val storageKeyAttr = optionalValue("storageKey", String.serializer())
}

open class DurableEntityType<E : Entity>(kClass: kotlin.reflect.KClass<E>, ctor: ((EID) -> E)? = null, vararg mixins: Mixin<*>) :
  EntityType<E>(kClass, ctor, Durable, *mixins)
