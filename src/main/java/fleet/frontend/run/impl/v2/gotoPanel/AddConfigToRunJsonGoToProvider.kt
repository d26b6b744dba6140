/*
 * Offers a go-to panel that lists the folders where a run.json may live, and adds a prepared run
 * configuration to the chosen one. The factory takes the config from the action context under
 * configDataKey and builds a provider for it. Confirming a folder starts confirmConfig in the
 * plugin scope. confirmConfig first creates `.fleet/run.json` when it is missing. It then parses
 * the document, renames configs whose names clash with names already there, inserts the configs as
 * pretty JSON after the last existing array item, saves the file and moves the caret to the
 * inserted text.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import androidx.compose.runtime.Composable

import fleet.api.FileAddress
import fleet.api.createDirectories
import fleet.api.exists
import fleet.api.parent
import fleet.api.resolveChild
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.common.document.DocumentEntity
import fleet.common.document.openDocument
import fleet.common.document.save
import fleet.common.topology.Filesystem
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.navigation.navigate
import fleet.frontend.run.impl.EditCopyAstRoot
import fleet.frontend.run.impl.config.declaredRunConfigNames
import fleet.frontend.run.impl.config.fileAddressesQuery
import fleet.frontend.run.impl.config.property
import fleet.frontend.run.impl.config.uniqueRunConfigTitle
import fleet.frontend.ui.gotoPanel.gotoProviderFactory
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.language.json.parser.jsonArrayItemsCursor
import andel.text.insertOperation
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import noria.model.LastAppearedDataKey
import fleet.compose.theme.ThemeKey
import fleet.frontend.LocalPluginScope
import fleet.frontend.icons.IconKeys
import fleet.frontend.run.impl.config.GotoRunConfigProvider
import fleet.frontend.ui.gotoPanel.GotoProvider
import fleet.frontend.ui.gotoPanel.GotoProviderFactory
import fleet.kernel.plugins.PluginScope
import fleet.kernel.rete.matchesFlow
import fleet.kernel.rete.query
import fleet.kernel.saga

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

import noria.NoriaContext
import noria.model.ActionContext
import noria.ui.layout.OverlayHostKey

internal class AddConfigToRunJsonGoToProvider(val pluginScope: PluginScope, val config: ConfigToAdd) :
    GotoRunConfigProvider() {
  override fun FileAddress.onConfirm() {
    // The file work in confirmConfig is suspending, so it runs in a saga of the plugin scope
    // rather than directly in the confirm callback.
    pluginScope.saga {
      confirmConfig(this@onConfirm, config)
    }
  }

  /**
   * An object expression makes a new key for each provider instance, so no two panels share a host
   * key.
   */
  override val hostKey: OverlayHostKey = object : OverlayHostKey {}
  override val icon: ThemeKey<String> = IconKeys.edit

  /**
   * The query is re-evaluated as its inputs change, and matchesFlow emits each new match, so the
   * listed folders stay current; map unwraps the matched list.
   */
  override suspend fun queryFileAddresses(): Flow<List<OrderedFileAddress>> = query {
    possibleRunJsonRoots()
  }.matchesFlow().map { it.value }

  companion object : GotoProviderFactory<GotoRunConfigProvider.Result> {
    override val name: String = "Select run.json file"

    override val plaqueText: String? = null

    override val NoriaContext.placeholderText: String
      get() = "Select project to create or edit run.json"

    @Composable
    override fun NoriaContext.createProvider(actionContext: ActionContext): GotoProvider<GotoRunConfigProvider.Result> {
      val pluginScope = LocalPluginScope.current
      // requireNotNull throws when the panel is opened without a config under configDataKey in its
      // action context.
      return AddConfigToRunJsonGoToProvider(pluginScope, requireNotNull(actionContext.get(configDataKey)))
    }
  }
}

/** The config an "add to run.json" panel adds, in the panel's action context. */
internal val configDataKey = LastAppearedDataKey<ConfigToAdd>("run/config-to-add")

internal val addConfigToRunJsonGoToProviderId = GotoProviderFactory.ID("add-config-to-run-json")

/** Registers the panel that picks the run.json a config is added to. */
fun ContributionScope.registerAddConfigToRunJsonGoToProvider() {
  gotoProviderFactory(addConfigToRunJsonGoToProviderId, AddConfigToRunJsonGoToProvider)
}

/** The folders a run.json may be added to: those of the project roots. */
internal fun possibleRunJsonRoots(): List<GotoRunConfigProvider.OrderedFileAddress> = fileAddressesQuery()

/**
 * Pretty printing puts each property on its own line, which the indentation step later shifts
 * under "configurations".
 */
private val prettyJson = Json { prettyPrint = true }

/** The configs of [this] and of its dependencies, each once. */
private fun ConfigToAdd.flatten(): List<JsonObject> = (listOf(json) + dependencies.flatMap { it.flatten() }).distinct()

/** This name (a JSON string) as it is renamed in [names]. */
private fun JsonElement.renamed(names: Map<String, String>): JsonElement =
  (this as? JsonPrimitive)?.contentOrNull?.let { names[it] }?.let(::JsonPrimitive) ?: this

/**
 * Adds [config] and the configs it depends on to `.fleet/run.json` in the folder [fileAddress]
 * (written first when there is none), renamed where their names are used there already, and
 * shows them.
 */
internal suspend fun confirmConfig(fileAddress: FileAddress, config: ConfigToAdd) {
  val runJson = fileAddress.resolveChild(".fleet/run.json")
  // Without a filesystem for the file's host there is nowhere to write, so the function returns
  // without doing anything.
  val fs = Filesystem.lookup(runJson.hostId) ?: return
  if (!fs.exists(runJson.path)) {
    runJson.parent()?.let { fs.createDirectories(it.path) }
    // The skeleton holds an empty "configurations" array, so the parsing below always finds the
    // object and array in a newly written file.
    fs.writeFile(runJson.path, "{\n  \"configurations\": [\n  ]\n}\n".toByteArray())
  }
  val document = openDocument(runJson)
  // If the file's root is not a JSON object, nothing is inserted.
  val rootObject = EditCopyAstRoot(document)()?.getActualAst()?.root()?.children?.firstOrNull { it.type == SyntaxNode.Type.OBJECT } ?: return
  val configurations = rootObject.property("configurations")?.valueNode?.takeIf { it.type == SyntaxNode.Type.ARRAY } ?: return
  val used = rootObject.declaredRunConfigNames.toMutableSet()
  val configs = config.flatten()
  // Each distinct name gets a title that is unique against `used`, and that title is added to
  // `used` at once, so two configs are never given the same new name.
  val names = configs.mapNotNull { (it["name"] as? JsonPrimitive)?.contentOrNull }.distinct()
    .associateWith { name -> name.uniqueRunConfigTitle(used).also { used += it } }
  // Both "name" and the entries of "dependsOn" go through the same map, so dependency references
  // keep pointing at the renamed configs.
  val text = configs.joinToString(",\n") { json ->
    val renamed = JsonObject(json.mapValues { (key, value) ->
      when (key) {
        "name" -> value.renamed(names)
        "dependsOn" -> (value as? JsonArray)?.let { deps -> JsonArray(deps.map { it.renamed(names) }) } ?: value
        else -> value
      }
    })
    // prependIndent indents every line by four spaces, the first line included, which nests each
    // object as an item of "configurations".
    prettyJson.encodeToString(JsonObject.serializer(), renamed).prependIndent("    ")
  }
  val last = jsonArrayItemsCursor(configurations).lastOrNull()
  // With existing items, the text goes after the last item and begins with a comma. With an empty
  // array, such as "[\n  ]" starting at offset s, it goes at s + 1, right after the bracket.
  val (offset, inserted) = if (last != null) last.end to ",\n$text" else configurations.start + 1 to "\n$text"
  change {
    // The edit is applied as a kernel change before saving, so the saved file contains the
    // inserted configs.
    document[DocumentEntity.stateAttr] = document.state.edit(insertOperation(document.text.view(), offset, inserted))
  }
  document.save()
  navigate(runJson, offset.toLong(), ShowOpts(window = lastFocusedWindow()))
}
