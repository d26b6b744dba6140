// Stand-in for the host's schema internals (fleet.schema.common.api.internal): the schema a file gets
// from the plug-ins, and the check of a JSON value against a SerialDescriptor.
package fleet.schema.common.api.internal

import fleet.api.FileAddress
import fleet.kernel.plugins.ContributionScope
import fleet.schema.common.api.ConfigZipper
import fleet.schema.common.api.asString
import fleet.schema.common.api.get
import fleet.schema.frontend.api.ConfigSchemaDaemon
import fleet.schema.frontend.api.ConfigSchemaLocation
import fleet.schema.protocol.ConfigSchema
import fleet.schema.protocol.isTypedSealed
import kotlinx.serialization.descriptors.*
import kotlinx.serialization.json.*

/** A schema as the host holds it: a new schema is a new value, compared by identity. */
class DescriptorHolder(val descriptor: SerialDescriptor)

class DescriptorByFile(val provider: FileAddress.() -> DescriptorHolder?)

/** Gives files their schema: [provider] answers null for files it doesn't know. */
fun ContributionScope.descriptorByFile(provider: FileAddress.() -> DescriptorHolder?) {
  contribute(DescriptorByFile(provider))
}

/** The schema of [fileAddress] as the loaded plug-ins give it. */
fun descriptorOf(contributions: List<Any>, fileAddress: FileAddress): DescriptorHolder? =
  contributions.filterIsInstance<DescriptorByFile>().firstNotNullOfOrNull { it.provider(fileAddress) }

/** The problems of this value against its descriptor: kinds, required and unknown properties, unknown types, ranges. */
fun ConfigZipper.validate(): List<ConfigSchemaDaemon.Highlight> = buildList { check(this@validate) }

private val integers: Set<SerialKind> = setOf(PrimitiveKind.INT, PrimitiveKind.LONG, PrimitiveKind.SHORT, PrimitiveKind.BYTE)

private fun MutableList<ConfigSchemaDaemon.Highlight>.check(z: ConfigZipper) {
  val d = z.descriptor ?: return
  fun problem(at: ConfigZipper, message: String) {
    add(ConfigSchemaDaemon.Highlight(ConfigSchemaLocation.Zipper(at), ConfigSchemaDaemon.Highlight.Severity.Error, message))
  }
  val primitive = (z as? ConfigZipper.Primitive)?.value
  if (primitive == null && z is ConfigZipper.Primitive) return problem(z, "Value expected")
  if (primitive is JsonNull) return if (d.isNullable) Unit else problem(z, "Null is not allowed here")
  val number = primitive?.takeUnless { it.isString }
  when (val kind = d.kind) {
    PrimitiveKind.STRING, PrimitiveKind.CHAR -> if (z.asString() == null) problem(z, "String expected")
    PrimitiveKind.BOOLEAN -> if (number?.booleanOrNull == null) problem(z, "Boolean expected")
    in integers -> if (number?.longOrNull == null) problem(z, "Integer expected")
    PrimitiveKind.FLOAT, PrimitiveKind.DOUBLE -> if (number?.doubleOrNull == null) problem(z, "Number expected")
    SerialKind.ENUM -> List(d.elementsCount, d::getElementName).let { names ->
      if (z.asString() !in names) problem(z, "One of ${names.joinToString()} expected")
    }
    StructureKind.LIST -> if (z !is ConfigZipper.Array) problem(z, "Array expected") else z.children.forEach { check(it) }
    StructureKind.MAP -> if (z !is ConfigZipper.Map) problem(z, "Object expected")
      else z.children.forEach { (it as ConfigZipper.Map.Entry).value?.let { v -> check(v) } }
    StructureKind.CLASS, StructureKind.OBJECT, PolymorphicKind.SEALED -> {
      if (z !is ConfigZipper.Map) return problem(z, "Object expected")
      val sealed = d.isTypedSealed()
      if (kind == PolymorphicKind.SEALED && !sealed) return
      val type = z.get("type")
      val c = z.classDescriptor
      if (sealed && type == null) return problem(z, "Missing property 'type'")
      if (c == null) return problem(type!!, "Unknown type $type")
      for (entry in z.children.map { it as ConfigZipper.Map.Entry }) {
        val key = entry.key.asString()
        if (sealed && key == "type") continue
        if (key == null || c.getElementIndex(key) < 0) problem(entry.key, "Unknown property ${entry.key}")
        else entry.value?.let { check(it) } ?: problem(entry, "Value expected")
      }
      for (i in 0 until c.elementsCount) {
        if (!c.isElementOptional(i) && z.get(c.getElementName(i)) == null) problem(z, "Missing property '${c.getElementName(i)}'")
      }
    }
    else -> {}
  }
  for (a in z.annotations) when {
    a is ConfigSchema.IntRange && number?.longOrNull?.let { it in a.min..a.max } == false -> problem(z, "Expected a value in ${a.min}..${a.max}")
    a is ConfigSchema.FloatRange && number?.doubleOrNull?.let { it in a.min..a.max } == false -> problem(z, "Expected a value in ${a.min}..${a.max}")
    a is ConfigSchema.ExactValue && z.asString()?.let { it in a.values } == false -> problem(z, "One of ${a.values.joinToString()} expected")
  }
}
