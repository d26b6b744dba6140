// Stand-in for the host's config schema protocol (fleet.schema.protocol): the schema kinds that
// annotate serial descriptors, and a builder of sealed descriptors selected by a "type" property.
@file:OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)

package fleet.schema.protocol

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.SerialInfo
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.*
import kotlin.reflect.KClass

/** A kind of schema node; providers of completion and inspections are registered per kind. */
interface ConfigSchemaKind

/** Gives a schema element (or a class) its [ConfigSchemaKind]. */
@SerialInfo
@Target(AnnotationTarget.CLASS, AnnotationTarget.PROPERTY)
annotation class ConfigSchema(val type: KClass<out ConfigSchemaKind>) {
  @SerialInfo @Target(AnnotationTarget.PROPERTY)
  annotation class ExactValue(vararg val values: String)

  @SerialInfo @Target(AnnotationTarget.PROPERTY)
  annotation class IntRange(val min: Int, val max: Int)

  @SerialInfo @Target(AnnotationTarget.PROPERTY)
  annotation class FloatRange(val min: Float, val max: Float)
}

class SealedSerialDescriptorBuilder internal constructor() {
  var annotations: List<Annotation> = emptyList()
  /** Annotations of the "type" property. */
  var typeAnnotations: List<Annotation> = emptyList()
  internal val cases = mutableListOf<SerialDescriptor>()

  fun case(name: String, builder: ClassSerialDescriptorBuilder.() -> Unit) {
    cases += buildClassSerialDescriptor(name, builderAction = builder)
  }
}

/** A sealed descriptor as kotlinx builds them: a "type" string and a "value" holding the cases by name. */
fun buildSealedSerialDescriptor(serialName: String, builder: SealedSerialDescriptorBuilder.() -> Unit): SerialDescriptor {
  val b = SealedSerialDescriptorBuilder().apply(builder)
  return buildSerialDescriptor(serialName, PolymorphicKind.SEALED) {
    element("type", String.serializer().descriptor, b.typeAnnotations)
    element("value", buildSerialDescriptor("kotlinx.serialization.Sealed<$serialName>", SerialKind.CONTEXTUAL) {
      b.cases.forEach { element(it.serialName, it) }
    })
    annotations = b.annotations
  }
}

/** True for a sealed descriptor whose cases are chosen by a "type" property. */
internal fun SerialDescriptor.isTypedSealed(): Boolean =
  kind == PolymorphicKind.SEALED && elementsCount == 2 && getElementName(0) == "type" && getElementName(1) == "value"

internal fun SerialDescriptor.caseNames(): List<String> =
  getElementDescriptor(1).let { cases -> List(cases.elementsCount) { cases.getElementName(it) } }

internal fun SerialDescriptor.case(name: String?): SerialDescriptor? =
  getElementDescriptor(1).let { cases -> name?.let(cases::getElementIndex)?.takeIf { it >= 0 }?.let(cases::getElementDescriptor) }
