// Stand-in for the host's open maps (fleet.util.openmap): maps from typed keys to values, of a
// domain; a serializable one keeps its values as JSON.
package fleet.util.openmap

import fleet.util.serialization.defaultJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement

/** A key to a value of type [V] in a map of [Domain]. */
interface Key<V, Domain>

/** A key whose values are written with [serializer]; keys are equal when their names are. */
class SerializableKey<T, Domain>(name: String, val serializer: KSerializer<T>) : Key<T, Domain> {
  val key: String = name
  override fun equals(other: Any?): Boolean = other is SerializableKey<*, *> && other.key == key
  override fun hashCode(): Int = key.hashCode()
  override fun toString(): String = key
}

/** A value in its serialized (JSON) form. */
@Serializable
data class SerializedValue(val json: JsonElement) {
  fun <T> get(serializer: KSerializer<T>): T = defaultJson.decodeFromJsonElement(serializer, json)

  companion object {
    fun <T> fromDeserializedValue(value: T, serializer: KSerializer<T>): SerializedValue =
      SerializedValue(defaultJson.encodeToJsonElement(serializer, value))
  }
}

/** An immutable map of [Domain] from [SerializableKey]s to values, kept serialized by key name. */
@Serializable(with = SerializableOpenMapSerializer::class)
data class SerializableOpenMap<out Domain>(val rawMap: Map<String, SerializedValue>) {
  operator fun <T> get(key: SerializableKey<T, *>): T? = rawMap[key.key]?.get(key.serializer)

  fun mut(): Mutable<Domain> = Mutable(rawMap.toMutableMap())

  class Mutable<out Domain>(private val map: MutableMap<String, SerializedValue>) {
    operator fun <T> set(key: SerializableKey<T, *>, value: T) {
      map[key.key] = SerializedValue.fromDeserializedValue(value, key.serializer)
    }

    fun build(): SerializableOpenMap<Domain> = SerializableOpenMap(map.toMap())
  }

  companion object {
    fun empty(): SerializableOpenMap<Nothing> = SerializableOpenMap(emptyMap())
  }
}

object SerializableOpenMapSerializer : KSerializer<SerializableOpenMap<*>> {
  private val raw = MapSerializer(String.serializer(), SerializedValue.serializer())
  override val descriptor: SerialDescriptor get() = raw.descriptor
  override fun serialize(encoder: Encoder, value: SerializableOpenMap<*>) = encoder.encodeSerializableValue(raw, value.rawMap)
  override fun deserialize(decoder: Decoder): SerializableOpenMap<*> = SerializableOpenMap<Nothing>(decoder.decodeSerializableValue(raw))
}

/** An immutable map of [Domain] from [Key]s to values bounded by [V]. */
data class BoundedOpenMap<Domain, V : Any>(private val map: Map<Key<*, Domain>, V> = emptyMap()) {
  fun <T : V> assoc(key: Key<T, Domain>, value: T): BoundedOpenMap<Domain, V> = BoundedOpenMap(map + (key to value))

  @Suppress("UNCHECKED_CAST")
  operator fun <T : V> get(key: Key<T, Domain>): T? = map[key] as T?

  operator fun contains(key: Key<*, Domain>): Boolean = key in map

  companion object {
    fun <Domain, V : Any> empty(): BoundedOpenMap<Domain, V> = BoundedOpenMap()
  }
}
