// Stand-in for the host's schema editing internals (fleet.schema.frontend.api.internal): documentation
// paths, completion of the type names and typed objects of a sealed schema, and the registrations
// of macro completion and documentation providers.
package fleet.schema.frontend.api.internal

import fleet.api.FileAddress
import fleet.kernel.plugins.ContributionScope
import fleet.schema.common.api.ConfigZipper
import fleet.schema.common.api.toConfigZipper
import fleet.schema.frontend.api.ConfigSchemaCompletionItem
import fleet.schema.frontend.api.ConfigSchemaCompletionProvider
import fleet.schema.frontend.api.ConfigSchemaLocation
import fleet.schema.frontend.api.schemaZipper
import fleet.schema.frontend.api.zipperAt
import fleet.schema.protocol.case
import fleet.schema.protocol.caseNames
import fleet.schema.protocol.isTypedSealed
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.*
import kotlinx.serialization.json.*

/** A path into the schema documentation, e.g. runConfigurations/docker/image. */
data class SchemaDocumentationPath(val segments: List<String>) {
  fun child(name: String) = SchemaDocumentationPath(segments + name)
  fun child(path: SchemaDocumentationPath) = SchemaDocumentationPath(segments + path.segments)
  override fun toString() = segments.joinToString("/")

  companion object {
    val EMPTY = SchemaDocumentationPath(emptyList())
    fun root(name: String) = SchemaDocumentationPath(listOf(name))
  }
}

interface SchemaDocumentationProvider {
  fun isAcceptableFor(fileAddress: FileAddress): Boolean
  fun collectDocumentationPaths(zip: ConfigZipper): List<SchemaDocumentationPath>
}

class MacroCompletionRegistration(val provider: ConfigSchemaCompletionProvider)

/** Completes macros inside string values of any schema. */
fun ContributionScope.macroCompletionProvider(provider: ConfigSchemaCompletionProvider) {
  contribute(MacroCompletionRegistration(provider))
}

fun ContributionScope.schemaDocumentationProvider(provider: SchemaDocumentationProvider) {
  contribute(provider)
}

/** The documentation paths the registered providers give for the place at [offset] of a document. */
fun schemaDocumentationAt(contributions: List<Any>, text: CharSequence, fileAddress: FileAddress, offset: Int): List<SchemaDocumentationPath> {
  val at = schemaZipper(contributions, text, fileAddress)?.zipperAt(offset) ?: return emptyList()
  return contributions.filterIsInstance<SchemaDocumentationProvider>().filter { it.isAcceptableFor(fileAddress) }.flatMap { it.collectDocumentationPaths(at) }
}

/** Completes the "type" value of a sealed object with the names of its cases. */
abstract class TypeNameCompletionProvider : ConfigSchemaCompletionProvider {
  abstract fun providePriority(typeName: String, fileAddress: FileAddress?): Long

  override fun provideCompletion(location: ConfigSchemaLocation): Flow<ConfigSchemaCompletionItem> = flow {
    val zip = location.zipper
    val sealed = (zip.parent?.parent as? ConfigZipper.Map)?.descriptor?.takeIf { it.isTypedSealed() } ?: return@flow
    for (name in sealed.caseNames()) emit(ConfigSchemaCompletionItem.build {
      presentableText = name
      typeText = "type"
      priority = providePriority(name, zip.correspondingFileAddress)
      name.toConfigZipper(String.serializer())
    })
  }
}

/** Completes an empty place of a sealed type with an object per case: its "type" and its required properties. */
abstract class TypedObjectCompletionProvider : ConfigSchemaCompletionProvider {
  abstract fun providePriority(typeName: String, fileAddress: FileAddress?): Long

  override fun provideCompletion(location: ConfigSchemaLocation): Flow<ConfigSchemaCompletionItem> = flow {
    val zip = location.zipper.takeIf { it !is ConfigZipper.Map } ?: return@flow
    val sealed = zip.descriptor?.takeIf { it.isTypedSealed() } ?: return@flow
    for (name in sealed.caseNames()) {
      val case = sealed.case(name) ?: continue
      val obj = buildJsonObject {
        put("type", name)
        for (i in 0 until case.elementsCount) if (!case.isElementOptional(i)) put(case.getElementName(i), skeleton(case.getElementDescriptor(i)))
      }
      emit(ConfigSchemaCompletionItem.build {
        presentableText = name
        typeText = "configuration"
        priority = providePriority(name, zip.correspondingFileAddress)
        obj.toConfigZipper(null)
      })
    }
  }

  private fun skeleton(d: SerialDescriptor): JsonElement = when (d.kind) {
    PrimitiveKind.STRING, PrimitiveKind.CHAR -> JsonPrimitive("")
    PrimitiveKind.BOOLEAN -> JsonPrimitive(false)
    is PrimitiveKind -> JsonPrimitive(0)
    SerialKind.ENUM -> JsonPrimitive(d.getElementName(0))
    StructureKind.LIST -> JsonArray(emptyList())
    StructureKind.CLASS, StructureKind.MAP, StructureKind.OBJECT -> JsonObject(emptyMap())
    else -> JsonNull
  }
}
