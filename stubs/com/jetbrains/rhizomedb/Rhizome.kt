// Stand-in for the host's entity store (com.jetbrains.rhizomedb): an in-memory store of entities
// and their attributes, one per process, with only the members the plug-in calls.
package com.jetbrains.rhizomedb

import kotlinx.serialization.KSerializer
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

typealias EID = Int
typealias EntityId = Int

interface Entity {
  val eid: EID
}

enum class Indexing { NOT_INDEXED, INDEXED, UNIQUE }

enum class RefFlags { CASCADE_DELETE, CASCADE_DELETE_BY, UNIQUE }

class EntityDoesNotExistException(message: String) : RuntimeException(message)

/** The attributes an entity type or mixin declares; [Required], [Optional] and [Many] are its kinds. */
abstract class Attributes<E : Entity>(internal val namespace: String) {
  abstract inner class Attribute<T>(
    val name: String,
    val indexing: Indexing,
    val refFlags: Set<RefFlags>,
    val isRef: Boolean,
  ) {
    val isUnique: Boolean get() = indexing == Indexing.UNIQUE || RefFlags.UNIQUE in refFlags
    override fun toString(): String = "$namespace/$name"
  }

  inner class Required<T>(name: String, indexing: Indexing, flags: Set<RefFlags>, ref: Boolean, val default: (() -> T)? = null) :
    Attribute<T>(name, indexing, flags, ref) {
    operator fun getValue(thisRef: Entity, property: KProperty<*>): T = thisRef.getRequired(this)

    /** For `var` entity properties: writes the attribute as one change of the store. */
    @Suppress("UNCHECKED_CAST")
    operator fun setValue(thisRef: Entity, property: KProperty<*>, value: T) =
      changeStore { thisRef.set(this@Required as Attributes<Entity>.Required<T>, value) }
  }

  inner class Optional<T>(name: String, indexing: Indexing, flags: Set<RefFlags>, ref: Boolean) :
    Attribute<T>(name, indexing, flags, ref) {
    operator fun getValue(thisRef: Entity, property: KProperty<*>): T? = thisRef.getOptional(this)

    @Suppress("UNCHECKED_CAST")
    operator fun setValue(thisRef: Entity, property: KProperty<*>, value: T?) =
      changeStore { Db.lock.withLock { thisRef.putValue(this@Optional, value) } }
  }

  inner class Many<T>(name: String, indexing: Indexing, flags: Set<RefFlags>, ref: Boolean) :
    Attribute<T>(name, indexing, flags, ref) {
    operator fun getValue(thisRef: Entity, property: KProperty<*>): Set<T> = thisRef.getMany(this)
  }

  private fun <A> named(make: (String) -> A): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, A>> =
    PropertyDelegateProvider { _, property ->
      val a = make(property.name.removeSuffix("Attr").removeSuffix("Attribute"))
      ReadOnlyProperty { _, _ -> a }
    }

  fun <T> requiredValue(name: String, serializer: KSerializer<T>, indexing: Indexing = Indexing.NOT_INDEXED): Required<T> =
    Required(name, indexing, emptySet(), false)

  /** A required value that reads [default] until it is set. */
  fun <T> requiredValue(name: String, serializer: KSerializer<T>, default: () -> T): Required<T> =
    Required(name, Indexing.NOT_INDEXED, emptySet(), false, default)

  fun <T> requiredValue(serializer: KSerializer<T>, indexing: Indexing = Indexing.NOT_INDEXED) =
    named { requiredValue(it, serializer, indexing) }

  fun <T : Any> optionalValue(name: String, serializer: KSerializer<T>, indexing: Indexing = Indexing.NOT_INDEXED): Optional<T> =
    Optional(name, indexing, emptySet(), false)

  fun <T> manyValues(name: String, serializer: KSerializer<T>): Many<T> =
    Many(name, Indexing.NOT_INDEXED, emptySet(), false)

  fun <T : Entity> requiredRef(name: String, vararg flags: RefFlags): Required<T> =
    Required(name, Indexing.INDEXED, flags.toSet(), true)

  fun <T : Entity> optionalRef(name: String, vararg flags: RefFlags): Optional<T> =
    Optional(name, Indexing.INDEXED, flags.toSet(), true)

  fun <T : Entity> manyRef(name: String, vararg flags: RefFlags): Many<T> =
    Many(name, Indexing.INDEXED, flags.toSet(), true)

  fun <T> requiredTransient(name: String, indexing: Indexing = Indexing.NOT_INDEXED): Required<T> =
    Required(name, indexing, emptySet(), false)

  fun <T> requiredTransient() = named { requiredTransient<T>(it) }

  /** A transient that reads [default] until it is set. */
  fun <T> requiredTransient(name: String, default: () -> T): Required<T> =
    Required(name, Indexing.NOT_INDEXED, emptySet(), false, default)

  fun <T : Any> optionalTransient(name: String, indexing: Indexing = Indexing.NOT_INDEXED): Optional<T> =
    Optional(name, indexing, emptySet(), false)

  fun <T : Any> optionalTransient() = named { optionalTransient<T>(it) }
}

/** A set of attributes that several entity types share. */
open class Mixin<E : Entity>(kClass: KClass<E>, vararg val mixins: Mixin<*>) : Attributes<E>(kClass.java.name)

open class EntityType<E : Entity>(
  val kClass: KClass<E>,
  private val ctor: ((EID) -> E)?,
  vararg val mixins: Mixin<*>,
) : Attributes<E>(kClass.java.name) {
  constructor(ctor: (EID) -> E, vararg mixins: Mixin<*>) : this(classOf(ctor), ctor, *mixins)
  constructor(kClass: KClass<E>, vararg mixins: Mixin<*>) : this(kClass, null, *mixins)

  /** This type and every mixin it includes, directly or through another mixin. */
  internal val allAttributeOwners: Set<Attributes<*>> by lazy {
    buildSet {
      add(this@EntityType)
      fun addMixin(m: Mixin<*>) {
        if (add(m)) m.mixins.forEach(::addMixin)
      }
      mixins.forEach(::addMixin)
    }
  }

  fun instantiate(eid: EID): E =
    ctor?.invoke(eid) ?: kClass.java.declaredConstructors.first { it.parameterCount == 1 }.let {
      it.isAccessible = true
      @Suppress("UNCHECKED_CAST")
      it.newInstance(eid) as E
    }

  fun all(): Set<E> = Db.allOf(this)

  fun singleOrNull(): E? = all().singleOrNull()

  override fun toString(): String = kClass.simpleName ?: kClass.java.name
}

@Suppress("UNCHECKED_CAST")
private fun <E : Entity> classOf(ctor: (EID) -> E): KClass<E> = ctor(-1)::class as KClass<E>

interface EntityTypeProvider {
  val entityTypes: List<EntityType<*>>
}

/** Builds the attributes of a new entity. */
fun interface EntityBuilder<E : Entity> {
  fun build(target: Target<E>)

  interface Target<E : Entity> {
    operator fun <T> set(attribute: Attributes<in E>.Required<T>, value: T)
  }
}

/** The marker type of a read-only context. */
interface Q

/** A context in which the store may be read; [ChangeScope] is the one that may write. */
interface DbContext<out C> {
  companion object : DbContext<Q>
}

/** A query whose result is recomputed from the store; equal queries share the result of one read. */
interface CachedQuery<T> {
  fun DbContext<out Q>.query(): T
}

fun <T> cachedQuery(query: CachedQuery<T>): T = with(query) { DbContext.query() }

/** One entity in the store: its type, its one instance (so entities compare equal as they are), its values. */
internal class Record(val type: EntityType<*>, val entity: Entity) {
  val values = HashMap<Attributes<*>.Attribute<*>, Any?>()
}

/** The one store of this process. Every read and write takes its lock, so a change is seen whole. */
object Db {
  val lock = ReentrantLock()
  internal val records = HashMap<EID, Record>()
  private var nextEid = 1
  /** Counts the changes made; watchers re-read the store whenever it moves. */
  val version = kotlinx.coroutines.flow.MutableStateFlow(0L)

  /** Empties the store, for a new host. */
  fun reset() {
    lock.withLock {
      records.clear()
      cascades.clear()
      nextEid = 1
      version.value++
    }
  }

  internal fun newEid(): EID = nextEid++

  /** What goes with an entity when it is deleted, besides what its references cascade to. */
  internal val cascades = HashMap<EID, MutableSet<EID>>()

  fun cascade(owner: EID, dependent: EID) {
    lock.withLock { cascades.getOrPut(owner) { HashSet() }.add(dependent) }
  }

  internal fun record(eid: EID): Record? = lock.withLock { records[eid] }

  internal fun <E : Entity> allOf(owner: Attributes<E>): Set<E> = lock.withLock {
    records.entries.filter { (_, r) -> owner in r.type.allAttributeOwners }
      .mapTo(LinkedHashSet()) {
        @Suppress("UNCHECKED_CAST")
        it.value.entity as E
      }
  }

  fun entityOf(eid: EID): Entity? = lock.withLock { records[eid]?.entity }

  internal fun <E : Entity> withValue(attribute: Attributes<E>.Attribute<*>, value: Any?): List<E> = lock.withLock {
    records.entries.filter { (_, r) ->
      if (!r.values.containsKey(attribute)) false
      else {
        val v = r.values[attribute]
        if (attribute is Attributes<*>.Many<*>) (v as Set<*>).contains(value) else v == value
      }
    }.map {
      @Suppress("UNCHECKED_CAST")
      it.value.entity as E
    }
  }
}

private fun Entity.recordOrThrow(attribute: Any): Record =
  Db.record(eid) ?: throw EntityDoesNotExistException("Entity $this does not exist (reading $attribute)")

@Suppress("UNCHECKED_CAST")
fun <T> Entity.getRequired(attribute: Attributes<*>.Required<T>): T = Db.lock.withLock {
  val r = recordOrThrow(attribute)
  if (!r.values.containsKey(attribute)) return@withLock attribute.default?.invoke() ?: throw IllegalStateException("$this has no value of $attribute")
  r.values[attribute] as T
}

@Suppress("UNCHECKED_CAST")
fun <T> Entity.getOptional(attribute: Attributes<*>.Optional<T>): T? = Db.lock.withLock {
  recordOrThrow(attribute).values[attribute] as T?
}

@Suppress("UNCHECKED_CAST")
fun <T> Entity.getMany(attribute: Attributes<*>.Many<T>): Set<T> = Db.lock.withLock {
  (recordOrThrow(attribute).values[attribute] as Set<T>?) ?: emptySet()
}

operator fun <T> Entity.get(attribute: Attributes<*>.Required<T>): T = getRequired(attribute)

operator fun <T> Entity.get(attribute: Attributes<*>.Optional<T>): T? = getOptional(attribute)

fun Entity.exists(): Boolean = Db.record(eid) != null

@JvmName("existsOf")
fun exists(entity: Entity): Boolean = entity.exists()

fun <E : Entity> E.takeIfExists(): E? = takeIf { it.exists() }

fun <E : Entity> Attributes<E>.all(): Set<E> = Db.allOf(this)

/** Every entity whose [attribute] holds [value] (or, for a many-attribute, includes it). */
fun <E : Entity, T> entities(attribute: Attributes<E>.Attribute<T>, value: T): Set<E> = Db.withValue(attribute, value).toSet()

/** The entity whose unique [attribute] holds [value]. */
fun <E : Entity, T> entity(attribute: Attributes<E>.Attribute<T>, value: T): E? = Db.withValue(attribute, value).firstOrNull()

fun <E : Entity, T> entityOnNonUniqueAttribute(attribute: Attributes<E>.Attribute<T>, value: T): E? =
  Db.withValue(attribute, value).firstOrNull()

@JvmName("entityBy")
fun <E : Entity, T> Attributes<E>.Attribute<T>.entity(value: T): E? = entity(this, value)

@JvmName("entitiesBy")
fun <E : Entity, T> Attributes<E>.Attribute<T>.entities(value: T): Set<E> = entities(this, value)

@JvmName("entityOnNonUniqueAttributeBy")
fun <E : Entity, T> Attributes<E>.Attribute<T>.entityOnNonUniqueAttribute(value: T): E? = entityOnNonUniqueAttribute(this, value)

fun entity(eid: EID): Entity? = Db.entityOf(eid)

/** Every entity that has a value of this attribute, with the value. */
@Suppress("UNCHECKED_CAST")
fun <E : Entity, T> Attributes<E>.Attribute<T>.all(): List<Pair<E, T>> = Db.lock.withLock {
  Db.records.entries.filter { it.value.values.containsKey(this) }
    .map { (_, r) -> r.entity as E to r.values[this] as T }
}

/** A context that may change the store: every call runs under the store's lock. */
open class ChangeScope internal constructor() : DbContext<Any> {
  fun <E : Entity> new(type: EntityType<E>, init: EntityBuilderScope<E>.(E) -> Unit = {}): E = Db.lock.withLock {
    val eid = Db.newEid()
    val entity = type.instantiate(eid)
    Db.records[eid] = Record(type, entity)
    EntityBuilderScope(entity).init(entity)
    Db.version.value++
    entity
  }

  fun <E : Entity> new(type: EntityType<E>, builder: EntityBuilder<E>): E = new(type) { builder.build(this) }

  @JvmName("newOfType")
  fun <E : Entity> EntityType<E>.new(init: EntityBuilderScope<E>.(E) -> Unit = {}): E = new(this, init)

  internal fun Entity.putValue(attribute: Attributes<*>.Attribute<*>, value: Any?) = put(attribute, value)

  internal fun Entity.put(attribute: Attributes<*>.Attribute<*>, value: Any?) {
    val r = recordOrThrow(attribute)
    if (value != null && attribute.isUnique && attribute !is Attributes<*>.Many<*>) {
      val holder = Db.withValue(attribute as Attributes<Entity>.Attribute<Any?>, value).firstOrNull { it.eid != eid }
      require(holder == null) { "$attribute = $value is already held by $holder" }
    }
    if (value == null && attribute !is Attributes<*>.Required<*>) r.values.remove(attribute)
    else r.values[attribute] = value
    Db.version.value++
  }

  operator fun <E : Entity, T> E.set(attribute: Attributes<in E>.Required<T>, value: T) = Db.lock.withLock { put(attribute, value) }

  operator fun <E : Entity, T : Any> E.set(attribute: Attributes<in E>.Optional<T>, value: T?) = Db.lock.withLock { put(attribute, value) }

  operator fun <E : Entity, T> E.set(attribute: Attributes<in E>.Many<T>, values: Set<T>) = Db.lock.withLock { put(attribute, values) }

  fun <E : Entity, T> E.add(attribute: Attributes<in E>.Many<T>, value: T) = Db.lock.withLock { put(attribute, getMany(attribute) + value) }

  @JvmName("setRequiredOf")
  fun <E : Entity, T> set(entity: E, attribute: Attributes<in E>.Required<T>, value: T) = entity.set(attribute, value)

  @JvmName("setOptionalOf")
  fun <E : Entity, T : Any> set(entity: E, attribute: Attributes<in E>.Optional<T>, value: T?) = entity.set(attribute, value)

  /** Deletes the entity and what its cascading references take with it. */
  fun Entity.delete() = Db.lock.withLock { deleteAll(setOf(eid)) }

  @JvmName("deleteEntity")
  fun delete(entity: Entity) = entity.delete()

  private fun deleteAll(start: Set<EID>) {
    val doomed = LinkedHashSet<EID>()
    val queue = ArrayDeque(start)
    while (queue.isNotEmpty()) {
      val eid = queue.removeFirst()
      val record = Db.records[eid] ?: continue
      if (!doomed.add(eid)) continue
      Db.cascades.remove(eid)?.let(queue::addAll)
      // what this entity owns goes with it
      for ((a, v) in record.values) {
        if (a.isRef && RefFlags.CASCADE_DELETE in a.refFlags) refs(v).forEach { queue.add(it.eid) }
      }
      // what depends on this entity goes with it
      for ((other, r) in Db.records) {
        for ((a, v) in r.values) {
          if (a.isRef && refs(v).any { it.eid == eid } &&
              (RefFlags.CASCADE_DELETE_BY in a.refFlags || a is Attributes<*>.Required<*>)) {
            queue.add(other)
          }
        }
      }
    }
    doomed.forEach { Db.records.remove(it) }
    // optional and many references to what is gone are cleared
    for (r in Db.records.values) {
      val iterator = r.values.entries.iterator()
      while (iterator.hasNext()) {
        val e = iterator.next()
        if (!e.key.isRef) continue
        when (val v = e.value) {
          is Entity -> if (v.eid in doomed) iterator.remove()
          is Set<*> -> e.setValue(v.filterNot { it is Entity && it.eid in doomed }.toSet())
        }
      }
    }
    Db.version.value++
  }

  private fun refs(v: Any?): List<Entity> = when (v) {
    is Entity -> listOf(v)
    is Set<*> -> v.filterIsInstance<Entity>()
    else -> emptyList()
  }

  /** The entity of [type] whose [key] holds [value], created if there is none, then updated by [body]. */
  fun <E : Entity, T> upsert(type: EntityType<E>, key: Attributes<in E>.Required<T>, value: T, body: EntityBuilderScope<E>.(E) -> Unit): E =
    Db.lock.withLock {
      @Suppress("UNCHECKED_CAST")
      val existing = Db.withValue(key as Attributes<E>.Attribute<T>, value).firstOrNull()
      if (existing != null) existing.also { EntityBuilderScope(it).body(it) }
      else new(type) { set(key, value); body(it) }
    }

  @JvmName("upsertOfType")
  fun <E : Entity, T> EntityType<E>.upsert(key: Attributes<in E>.Required<T>, value: T, body: EntityBuilderScope<E>.(E) -> Unit): E =
    upsert(this, key, value, body)
}

/** The scope in which a new entity's attributes are set. */
class EntityBuilderScope<E : Entity> internal constructor(val entity: E) : ChangeScope(), EntityBuilder.Target<E> {
  override fun <T> set(attribute: Attributes<in E>.Required<T>, value: T) = Db.lock.withLock { entity.put(attribute, value) }
  fun <T : Any> set(attribute: Attributes<in E>.Optional<T>, value: T?) = Db.lock.withLock { entity.put(attribute, value) }
}

/** Deletes this entity; for callers that import the plain form. */
context(scope: ChangeScope)
fun Entity.delete() = scope.delete(this)

/** Runs [body] as one change of the store, under its lock. */
fun <T> changeStore(body: ChangeScope.() -> T): T = Db.lock.withLock { ChangeScope().body() }

