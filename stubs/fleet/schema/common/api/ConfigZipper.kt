// Stand-in for the host's config zipper (fleet.schema.common.api): a JSON value with its syntax node,
// its parent path, its SerialDescriptor and the schema annotations that apply to it.
package fleet.schema.common.api

import fleet.api.FileAddress
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.language.json.parser.*
import fleet.schema.protocol.case
import fleet.schema.protocol.isTypedSealed
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

sealed class ConfigZipper(
  val parent: ConfigZipper?,
  val syntax: SyntaxNode,
  val descriptor: SerialDescriptor?,
  val annotations: List<Annotation>,
  val correspondingFileAddress: FileAddress?,
) {
  abstract val children: List<ConfigZipper>

  fun childAt(index: Int): ConfigZipper? = children.getOrNull(index)

  /** The JSON text of this value. */
  override fun toString(): String = syntax.text

  class Map(parent: ConfigZipper?, syntax: SyntaxNode, descriptor: SerialDescriptor?, annotations: List<Annotation>, fileAddress: FileAddress?) :
    ConfigZipper(parent, syntax, descriptor, annotations, fileAddress) {
    /** The class in effect: for a sealed descriptor, the case its "type" names. */
    val classDescriptor: SerialDescriptor? = descriptor?.let { d ->
      if (!d.isTypedSealed()) d
      else d.case(jsonObjectPropertiesCursorOrNull(syntax)?.firstOrNull { asJsonString(it.keyNode) == "type" }?.valueNode?.let(::asJsonString))
    }
    override val children: List<ConfigZipper> by lazy { jsonObjectPropertiesCursorOrNull(syntax).orEmpty().map { Entry(this, it) }.toList() }

    /** The descriptor and annotations of the property [key]; null when the schema has no such property. */
    fun element(key: String): Pair<SerialDescriptor, List<Annotation>>? {
      val d = descriptor ?: return null
      if (d.isTypedSealed() && key == "type") return d.getElementDescriptor(0) to d.getElementAnnotations(0)
      if (d.kind == StructureKind.MAP) return d.getElementDescriptor(1) to emptyList()
      val c = classDescriptor?.takeIf { it.kind == StructureKind.CLASS || it.kind == StructureKind.OBJECT } ?: return null
      val index = c.getElementIndex(key).takeIf { it >= 0 } ?: return null
      return c.getElementDescriptor(index) to c.getElementAnnotations(index)
    }

    class Entry(val map: Map, property: JsonObjectProperty) : ConfigZipper(map, property.node, null, emptyList(), map.correspondingFileAddress) {
      override val children: List<ConfigZipper> by lazy {
        val key = Primitive(this, property.keyNode, String.serializer().descriptor, emptyList(), correspondingFileAddress)
        val element = key.asString()?.let(map::element)
        listOfNotNull(key, property.valueNode?.let { zipperOf(it, this, element?.first, element?.second.orEmpty(), correspondingFileAddress) })
      }
      val key: ConfigZipper get() = children[0]
      val value: ConfigZipper? get() = children.getOrNull(1)
    }
  }

  class Array(parent: ConfigZipper?, syntax: SyntaxNode, descriptor: SerialDescriptor?, annotations: List<Annotation>, fileAddress: FileAddress?) :
    ConfigZipper(parent, syntax, descriptor, annotations, fileAddress) {
    val itemDescriptor: SerialDescriptor? get() = descriptor?.takeIf { it.kind == StructureKind.LIST }?.getElementDescriptor(0)
    override val children: List<ConfigZipper> by lazy {
      jsonArrayItemsCursor(syntax).map { zipperOf(it, this, itemDescriptor, emptyList(), correspondingFileAddress) }.toList()
    }
  }

  /** A string, number or literal; a value still missing (being typed) has no [value]. */
  class Primitive(parent: ConfigZipper?, syntax: SyntaxNode, descriptor: SerialDescriptor?, annotations: List<Annotation>, fileAddress: FileAddress?) :
    ConfigZipper(parent, syntax, descriptor, annotations, fileAddress) {
    val value: JsonPrimitive? by lazy {
      runCatching { Json.parseToJsonElement(syntax.text) as? JsonPrimitive }.getOrNull() ?: asJsonString(syntax)?.let(::JsonPrimitive)
    }
    override val children: List<ConfigZipper> get() = emptyList()
  }
}

/** The zipper over the value [node]; an inline (value class) descriptor is looked through, keeping its annotations. */
internal fun zipperOf(node: SyntaxNode, parent: ConfigZipper?, descriptor: SerialDescriptor?, elementAnnotations: List<Annotation>, fileAddress: FileAddress?): ConfigZipper {
  val d = descriptor?.let { if (it.isInline) it.getElementDescriptor(0) else it }
  val annotations = elementAnnotations + descriptor?.annotations.orEmpty() + (if (d !== descriptor) d?.annotations.orEmpty() else emptyList())
  return when (node.type) {
    SyntaxNode.Type.OBJECT -> ConfigZipper.Map(parent, node, d, annotations, fileAddress)
    SyntaxNode.Type.ARRAY -> ConfigZipper.Array(parent, node, d, annotations, fileAddress)
    else -> ConfigZipper.Primitive(parent, node, d, annotations, fileAddress)
  }
}

/** The zipper over the JSON document [text] at its top value; null when the text holds no value. */
fun configZipperOf(text: CharSequence, descriptor: SerialDescriptor?, fileAddress: FileAddress?): ConfigZipper? =
  parseJson(text).children.firstOrNull { it.isJsonValue }?.let { zipperOf(it, null, descriptor, emptyList(), fileAddress) }

/** [this] encoded by [serializer]; without one, [this] must be a JsonElement. */
fun <T> T.toConfigZipper(serializer: KSerializer<T>?): ConfigZipper {
  val json = if (serializer != null) Json.encodeToJsonElement(serializer, this) else this as JsonElement
  return configZipperOf(json.toString(), serializer?.descriptor, null)!!
}

fun JsonObject.toConfigZipper(descriptor: SerialDescriptor, fileAddress: FileAddress?): ConfigZipper =
  configZipperOf(toString(), descriptor, fileAddress)!!

fun ConfigZipper.asString(): String? = (this as? ConfigZipper.Primitive)?.value?.takeIf { it.isString }?.content

/** The value of the first property named [key] of an object. */
fun ConfigZipper.get(key: String): ConfigZipper? =
  (this as? ConfigZipper.Map)?.children?.map { it as ConfigZipper.Map.Entry }?.firstOrNull { it.key.asString() == key }?.value

/** The name of the property this value belongs to. */
fun ConfigZipper.getKey(): String? = (parent as? ConfigZipper.Map.Entry)?.key?.asString()

fun ConfigZipper.ancestors(includeSelf: Boolean = true): Sequence<ConfigZipper> =
  generateSequence(if (includeSelf) this else parent) { it.parent }

fun childrenSequence(zip: ConfigZipper): Sequence<ConfigZipper> = zip.children.asSequence()
