// Stand-in for the host's plug-in kernel (fleet.kernel.plugins): the scope in which a plug-in
// registers what it contributes, the scope its workers run in, and the plug-in interface the host
// loads.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.serializer
import kotlin.coroutines.CoroutineContext

/** Marks a function other plug-ins call to contribute. */
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CLASS, AnnotationTarget.PROPERTY)
annotation class ContributionPoint

@DslMarker
annotation class PluginDsl

/** What a plug-in is: the host calls [load] once, in a contribution scope. */
interface Plugin<API> {
  fun ContributionScope.load(pluginScope: PluginScope): API
}

/**
 * The scope a loaded plug-in's coroutines run in; cancelled when the plug-in is unloaded. It is an
 * element of its own context, so the plug-in's coroutines find it with `coroutineContext[PluginScope]`.
 */
class PluginScope(val name: String, parent: CoroutineContext) : CoroutineScope, CoroutineContext.Element {
  override val key: CoroutineContext.Key<*> get() = Key

  companion object Key : CoroutineContext.Key<PluginScope>

  /** What failed in this scope's coroutines, so a host can show it. */
  val failures: MutableList<Throwable> = java.util.Collections.synchronizedList(mutableListOf())

  override val coroutineContext: CoroutineContext = parent + SupervisorJob(parent[Job]) +
    kotlinx.coroutines.CoroutineExceptionHandler { _, e ->
      failures.add(e)
      System.err.println("[$name] coroutine failed: $e")
    } + this

  /** Runs [body] as one transaction of the store, now or later. */
  fun <T> changeAsync(body: ChangeScope.() -> T): kotlinx.coroutines.Deferred<T> = fleet.kernel.transactor().changeAsync(body)
}

/** A worker that runs for as long as its plug-in is loaded. */
data class WorkerEntity(override val eid: EID) : Entity {
  companion object : EntityType<WorkerEntity>(WorkerEntity::class, ::WorkerEntity) {
    val nameAttr = requiredValue("name", String.serializer())
  }
}

/** A loaded plug-in. */
data class LoadedPluginEntity(override val eid: EID) : Entity {
  companion object : EntityType<LoadedPluginEntity>(LoadedPluginEntity::class, ::LoadedPluginEntity) {
    val pluginNameAttr = requiredValue("pluginName", String.serializer(), Indexing.UNIQUE)
  }
}

/** The contributions of one plug-in. */
data class PluginLayerEntity(override val eid: EID) : Entity {
  companion object : EntityType<PluginLayerEntity>(PluginLayerEntity::class, ::PluginLayerEntity) {
    val pluginAttr = requiredRef<LoadedPluginEntity>("plugin", RefFlags.CASCADE_DELETE_BY)
    val contributionsAttr = manyRef<Entity>("contributions")
  }
}

/**
 * The scope in which a plug-in registers entity types, workers, actions and the other
 * contributions; a change of the store, so it may create entities as well.
 */
class ContributionScope(val pluginName: String, val contributorScope: PluginScope) : ChangeScope() {
  /** Everything registered, in order; the host reads it after [Plugin.load]. */
  val contributions: MutableList<Any> = mutableListOf()
  internal val workers = mutableListOf<Pair<WorkerEntity, suspend CoroutineScope.() -> Unit>>()
  val layer: PluginLayerEntity by lazy {
    val plugin = entity(LoadedPluginEntity.pluginNameAttr, pluginName)
                 ?: new(LoadedPluginEntity) { set(LoadedPluginEntity.pluginNameAttr, pluginName) }
    new(PluginLayerEntity) { set(PluginLayerEntity.pluginAttr, plugin) }
  }

  fun register(type: EntityType<*>) {
    contributions.add(type)
  }

  fun register(provider: EntityTypeProvider) = provider.entityTypes.forEach(::register)

  /** Records [contribution] and ties [entity] to this plug-in's layer. */
  fun contribute(contribution: Any, entity: Entity? = null) {
    contributions.add(contribution)
    if (entity != null) layer.add(PluginLayerEntity.contributionsAttr, entity)
  }

  inline fun <reified T> contributionsOf(): List<T> = contributions.filterIsInstance<T>()

  /** Starts the workers in [pluginScope]. */
  fun startWorkers(pluginScope: PluginScope) {
    for ((_, body) in workers) pluginScope.launch { body() }
    Db.version.value++
  }
}

fun ContributionScope.worker(name: String, body: suspend CoroutineScope.() -> Unit): WorkerEntity {
  val entity = new(WorkerEntity) { set(WorkerEntity.nameAttr, name) }
  workers.add(entity to body)
  contribute(entity, entity)
  return entity
}

fun ContributionScope.worker(body: suspend CoroutineScope.() -> Unit): WorkerEntity = worker("worker", body)

fun ContributionScope.worker(body: kotlin.reflect.KSuspendFunction0<Unit>): WorkerEntity = worker(body.name) { body() }

/** True once every plug-in the host loads has been loaded. */
val pluginsLoaded = MutableStateFlow(false)

suspend fun waitForPlugins() {
  pluginsLoaded.first { it }
}
