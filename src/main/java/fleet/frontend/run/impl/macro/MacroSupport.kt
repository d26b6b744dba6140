package fleet.frontend.run.impl.macro

import com.jetbrains.rhizomedb.entities
import fleet.api.getEnvironment
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.topology.Host
import fleet.frontend.localHostId
import fleet.frontend.run.api.macro.Macro
import fleet.frontend.run.api.macro.MacroContext
import fleet.frontend.run.api.macro.MacroEvaluator
import fleet.frontend.run.api.macro.MacroProviderEntity
import fleet.frontend.run.api.macro.MacroRequirement
import fleet.kernel.change
import fleet.schema.common.api.asString
import fleet.schema.common.api.toConfigZipper
import fleet.schema.frontend.api.ConfigSchemaCompletionItem
import fleet.schema.frontend.api.ConfigSchemaCompletionProvider
import fleet.schema.frontend.api.ConfigSchemaLocation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Completes `$NAME$` macros in string values, where the value has an unclosed `$`.
 */
object MacroCompletionProviderImpl : ConfigSchemaCompletionProvider {
  override fun provideCompletion(location: ConfigSchemaLocation): Flow<ConfigSchemaCompletionItem> = flow {
    val text = location.zipper.asString() ?: return@flow
    // An odd count of '$' leaves the last one open: what follows it is the typed part of a name.
    if (text.count { it == '$' } % 2 == 0) return@flow
    val start = text.lastIndexOf('$')
    val prefix = text.substring(start + 1)
    for (name in MacroEvaluator().macroNames().filter { it.startsWith(prefix, ignoreCase = true) }) {
      emit(ConfigSchemaCompletionItem.build {
        presentableText = "$$name$"
        typeText = "macro"
        (text.substring(0, start) + "$$name$").toConfigZipper(String.serializer())
      })
    }
  }
}

/**
 * Every string in [jsonObject], at any depth, with its macros expanded; a string with a macro that has no
 * value is kept as written.
 */
fun MacroEvaluator.expandJsonObject(jsonObject: JsonObject): JsonObject = JsonObject(jsonObject.mapValues { (_, v) -> expandJsonElement(v) })

private fun MacroEvaluator.expandJsonElement(element: JsonElement): JsonElement = when (element) {
  is JsonObject -> expandJsonObject(element)
  is JsonArray -> JsonArray(element.map { expandJsonElement(it) })
  is JsonPrimitive -> if (element.isString) JsonPrimitive(expandMacros(element.content) ?: element.content) else element
}

/**
 * Gives the environment variables of [host] as macros, for files on that host (for any file, on the
 * local host); they go with the host.
 */
internal suspend fun macroValueSupportHost(host: Host) {
  val environment = host.exec.getEnvironment()
  val fileAddr = MacroRequirement.Optional(MacroContext.FileAddress)
  change {
    entities(MacroProviderEntity.hostAttr, host).forEach { it.delete() }
    new(MacroProviderEntity) {
      it[MacroProviderEntity.hostAttr] = host
      it[MacroProviderEntity.macrosAttr] = environment.map { (name, value) ->
        // Priority 0: the built-in macros win over a variable of the same name.
        Macro(name, 0, listOf(fileAddr)) { value.takeIf { (getValue(fileAddr)?.hostId ?: localHostId) == host.hostId } }
      }
    }
  }
}

/** The workspace the macros fall back to: its first root folder. */
internal class DefaultWorkspace(private val root: SharedWorkspaceRootEntity?) {
  val name: String? get() = root?.presentableName
}

internal fun defaultWorkspaceRetriever(): DefaultWorkspace = DefaultWorkspace(SharedWorkspaceRootEntity.all().minByOrNull { it.eid })
