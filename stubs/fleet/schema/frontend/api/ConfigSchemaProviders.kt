// Stand-in for the host's schema editing help (fleet.schema.frontend.api): completion and inspection
// ("daemon") providers registered per schema kind, and the host's side that asks them at a place of
// a document.
package fleet.schema.frontend.api

import fleet.api.FileAddress
import fleet.api.codeinsight.ProtocolIcon
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.code.daemon.DaemonApi
import fleet.schema.common.api.ConfigZipper
import fleet.schema.common.api.asString
import fleet.schema.common.api.configZipperOf
import fleet.schema.common.api.toConfigZipper
import fleet.schema.common.api.internal.descriptorOf
import fleet.schema.common.api.internal.validate
import fleet.schema.frontend.api.internal.MacroCompletionRegistration
import fleet.schema.protocol.ConfigSchema
import fleet.schema.protocol.ConfigSchemaKind
import fleet.schema.protocol.isTypedSealed
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.builtins.serializer

sealed class ConfigSchemaLocation {
  abstract val zipper: ConfigZipper

  data class Zipper(override val zipper: ConfigZipper) : ConfigSchemaLocation()

  /** [start] until [end] inside the value (inside the quotes of a string). */
  data class Range(override val zipper: ConfigZipper, val start: Int, val end: Int) : ConfigSchemaLocation()

  /** Offsets in the document text. */
  fun textRange(): IntRange {
    val node = zipper.syntax
    if (this !is Range) return node.start until node.end
    val base = node.start + if (node.type == SyntaxNode.Type.STRING) 1 else 0
    return base + start until base + end
  }
}

sealed class ConfigSchemaDaemon {
  abstract val location: ConfigSchemaLocation

  data class Highlight(override val location: ConfigSchemaLocation, val severity: Severity, val message: String) : ConfigSchemaDaemon() {
    enum class Severity { Error, Warning }
  }

  data class Execution(override val location: ConfigSchemaLocation, val data: DaemonApi.CodeVisionElementData) : ConfigSchemaDaemon()
}

sealed interface ConfigSchemaCompletionItem {
  /** Lower [priority] ranks first; [value] is what completion inserts. */
  data class Item(val presentableText: String, val icon: ProtocolIcon?, val typeText: String?, val priority: Long, val value: ConfigZipper) :
    ConfigSchemaCompletionItem

  /** The list is incomplete: ask again when the prefix changes. */
  data object RestartOnAnyPrefixChange : ConfigSchemaCompletionItem

  class Builder {
    var presentableText: String = ""
    var icon: ProtocolIcon? = null
    var typeText: String? = null
    var priority: Long = 0
  }

  companion object {
    fun build(body: Builder.() -> ConfigZipper): Item =
      Builder().let { b -> b.body().let { Item(b.presentableText, b.icon, b.typeText, b.priority, it) } }
  }
}

interface ConfigSchemaCompletionProvider {
  fun provideCompletion(location: ConfigSchemaLocation): Flow<ConfigSchemaCompletionItem>
  fun provideDefaultValue(zip: ConfigZipper): ConfigZipper? = null
}

interface ConfigSchemaDaemonProvider {
  fun subscribe(zip: ConfigZipper): Flow<List<ConfigSchemaDaemon>>
}

class SchemaCompletionRegistration(val kind: ConfigSchemaKind, val provider: () -> ConfigSchemaCompletionProvider)
class SchemaDaemonRegistration(val kind: ConfigSchemaKind, val provider: () -> ConfigSchemaDaemonProvider)

fun ContributionScope.schemaCompletion(kind: ConfigSchemaKind, provider: () -> ConfigSchemaCompletionProvider) {
  contribute(SchemaCompletionRegistration(kind, provider))
}

fun ContributionScope.schemaDaemon(kind: ConfigSchemaKind, provider: () -> ConfigSchemaDaemonProvider) {
  contribute(SchemaDaemonRegistration(kind, provider))
}

/* The host's side */

/** The zipper over a document with the schema the plug-ins give its file; null when it has none. */
fun schemaZipper(contributions: List<Any>, text: CharSequence, fileAddress: FileAddress): ConfigZipper? =
  descriptorOf(contributions, fileAddress)?.let { configZipperOf(text, it.descriptor, fileAddress) }

private fun ConfigZipper.kinds() = annotations.filterIsInstance<ConfigSchema>().map { it.type }

/** The value at [offset]: a missing array item or property value there is given as an empty value. */
fun ConfigZipper.zipperAt(offset: Int): ConfigZipper? {
  val node = syntax
  if (offset < node.start || offset > node.end) return null
  fun missing() = missingValue(this, SyntaxNode(SyntaxNode.Type.ERROR, offset, offset, node.source, emptyList()))
  return when (this) {
    is ConfigZipper.Primitive -> takeUnless { node.type == SyntaxNode.Type.STRING && (offset == node.start || offset == node.end && node.end - node.start > 1 && node.text.endsWith('"')) }
    is ConfigZipper.Map -> children.firstNotNullOfOrNull { it.zipperAt(offset) } ?: takeIf { offset > node.start && (offset < node.end || !node.text.endsWith('}')) }
    is ConfigZipper.Map.Entry -> key.zipperAt(offset) ?: value?.zipperAt(offset)
      ?: takeIf { value == null && node.children.any { it.type == SyntaxNode.Type.PUNCTUATION && offset > it.start } }?.let { missing() }
    is ConfigZipper.Array -> children.firstNotNullOfOrNull { it.zipperAt(offset) }
      ?: takeIf { offset > node.start && (offset < node.end || !node.text.endsWith(']')) }?.let { missing() }
  }
}

private fun missingValue(at: ConfigZipper, node: SyntaxNode): ConfigZipper {
  val element = (at as? ConfigZipper.Map.Entry)?.let { e -> e.key.asString()?.let(e.map::element) }
  val descriptor = element?.first ?: (at as? ConfigZipper.Array)?.itemDescriptor
  val annotations = element?.second.orEmpty() + descriptor?.annotations.orEmpty()
  return ConfigZipper.Primitive(at, node, descriptor, annotations, at.correspondingFileAddress)
}

/** The completions the registered providers offer at [offset], best first; property names come from the schema. */
suspend fun schemaCompletionsAt(contributions: List<Any>, text: CharSequence, fileAddress: FileAddress, offset: Int): List<ConfigSchemaCompletionItem.Item> {
  val at = schemaZipper(contributions, text, fileAddress)?.zipperAt(offset) ?: return emptyList()
  val kinds = at.kinds()
  val providers = contributions.filterIsInstance<SchemaCompletionRegistration>().filter { it.kind::class in kinds }.map { it.provider() } +
                  contributions.filterIsInstance<MacroCompletionRegistration>().filter { at.toString().contains('$') }.map { it.provider }
  val items = mutableListOf<ConfigSchemaCompletionItem>()
  for (p in providers) {
    items += runCatching { p.provideCompletion(ConfigSchemaLocation.Zipper(at)).toList() }.getOrDefault(emptyList())
    runCatching { p.provideDefaultValue(at) }.getOrNull()?.let { items += ConfigSchemaCompletionItem.Item("$it", null, "default", -1, it) }
  }
  val map = at as? ConfigZipper.Map ?: (at.parent as? ConfigZipper.Map.Entry)?.takeIf { it.key === at }?.map
  if (map != null) {
    val present = map.children.map { (it as ConfigZipper.Map.Entry).key.asString() }
    val names = map.classDescriptor?.let { c -> List(c.elementsCount, c::getElementName) }.orEmpty() +
                listOfNotNull("type".takeIf { map.descriptor?.isTypedSealed() == true })
    names.filter { it !in present }.forEach { items += ConfigSchemaCompletionItem.Item(it, null, "property", 1, it.toConfigZipper(String.serializer())) }
  }
  return items.filterIsInstance<ConfigSchemaCompletionItem.Item>().sortedBy { it.priority }
}

/** The problems of the whole document: its check against the schema and what the registered daemons report. */
suspend fun schemaInspections(contributions: List<Any>, text: CharSequence, fileAddress: FileAddress): List<ConfigSchemaDaemon> {
  val root = schemaZipper(contributions, text, fileAddress) ?: return emptyList()
  val daemons = contributions.filterIsInstance<SchemaDaemonRegistration>()
  val result = mutableListOf<ConfigSchemaDaemon>()
  result += root.validate()
  for (zip in generateSequence(listOf(root)) { level -> level.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten()) {
    val kinds = zip.kinds()
    for (d in daemons.filter { it.kind::class in kinds }) {
      result += runCatching { withTimeoutOrNull(5000) { d.provider().subscribe(zip).first() } }.getOrNull().orEmpty()
    }
  }
  return result
}
