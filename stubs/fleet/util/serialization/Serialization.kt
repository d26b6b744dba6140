// Stand-in for the host's serialization helpers (fleet.util.serialization).
package fleet.util.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json

/** A lenient JSON format: unknown keys are skipped. */
val defaultJson: Json = Json {
  isLenient = true
  ignoreUnknownKeys = true
  encodeDefaults = true
}

/** Serializes [T] as the data [D] it is turned into. */
abstract class DataSerializer<T, D>(private val dataSerializer: KSerializer<D>) : KSerializer<T> {
  abstract fun toData(value: T): D
  abstract fun fromData(data: D): T

  override val descriptor: SerialDescriptor get() = dataSerializer.descriptor
  override fun serialize(encoder: Encoder, value: T) = encoder.encodeSerializableValue(dataSerializer, toData(value))
  override fun deserialize(decoder: Decoder): T = fromData(decoder.decodeSerializableValue(dataSerializer))
}
