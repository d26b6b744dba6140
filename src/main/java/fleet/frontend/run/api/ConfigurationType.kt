package fleet.frontend.run.api

import fleet.protocol.run.RunTask
import fleet.util.serialization.defaultJson

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * The run.json schema of a task type: the serializer of its configuration and the default values of
 * its optional properties.
 */
@Deprecated("Legacy run api. Replaced by the serializer of a run v2 task type.")
interface ConfigurationType {
  val serializer: KSerializer<*>
  val defaultValues: Map<String, JsonElement>

  /** The name a new configuration of this type gets; null for the generic one. */
  fun suggestName(): String? = null
}

/** Adapts a task before "Edit a Copy" writes it to run.json. */
@Deprecated("Legacy run api.")
fun interface ConfigurationCopyHandler {
  fun copy(runTask: RunTask): RunTask
}

/** The schema of the configurations [serializer] reads. */
fun defineSchemaByClass(serializer: KSerializer<*>): ConfigurationType {
  val defaults = getDefaults(serializer)
  return object : ConfigurationType {
    override val serializer: KSerializer<*> = serializer
    override val defaultValues: Map<String, JsonElement> = defaults
  }
}

private val defaultsJson = Json(defaultJson) { encodeDefaults = true; ignoreUnknownKeys = true }

/**
 * The default values of the optional properties of [serializer]: an object with placeholder values
 * for the required properties is read and written back with its defaults. Empty when it can't be
 * read.
 */
@Suppress("UNCHECKED_CAST")
fun getDefaults(serializer: KSerializer<*>): Map<String, JsonElement> {
  val descriptor = serializer.descriptor
  val required = (0 until descriptor.elementsCount).filter { !descriptor.isElementOptional(it) }
  val input = JsonObject(required.associate { descriptor.getElementName(it) to placeholder(descriptor.getElementDescriptor(it)) })
  return runCatching {
    val value = defaultsJson.decodeFromJsonElement(serializer as KSerializer<Any?>, input)
    val written = defaultsJson.encodeToJsonElement(serializer, value).jsonObject
    (0 until descriptor.elementsCount).filter { descriptor.isElementOptional(it) }
      .mapNotNull { i -> written[descriptor.getElementName(i)]?.let { descriptor.getElementName(i) to it } }
      .toMap()
  }.getOrDefault(emptyMap())
}

private fun placeholder(descriptor: SerialDescriptor): JsonElement = if (descriptor.isNullable) JsonNull
else if (descriptor.isInline) placeholder(descriptor.getElementDescriptor(0))
else when (descriptor.kind) {
  PrimitiveKind.BOOLEAN -> JsonPrimitive(false)
  PrimitiveKind.STRING -> JsonPrimitive("")
  PrimitiveKind.CHAR -> JsonPrimitive(" ")
  is PrimitiveKind -> JsonPrimitive(0)
  SerialKind.ENUM -> JsonPrimitive(descriptor.getElementName(0))
  StructureKind.LIST -> JsonArray(emptyList())
  StructureKind.CLASS, StructureKind.OBJECT -> JsonObject((0 until descriptor.elementsCount).filter { !descriptor.isElementOptional(it) }
                                                            .associate { descriptor.getElementName(it) to placeholder(descriptor.getElementDescriptor(it)) })
  else -> JsonObject(emptyMap())
}
