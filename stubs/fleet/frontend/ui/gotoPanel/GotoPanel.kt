// Stand-in for the host's goto panel (fleet.frontend.ui.gotoPanel): provider factories registered by
// id, and the panel an action opens (a dialog): it holds the query, collects what each provider's
// search gives for it and records the providers' result lists, whose rows the host prints and picks.
package fleet.frontend.ui.gotoPanel

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.rhizomedb.*
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.text.TextMatching
import fleet.frontend.LocalPluginScope
import fleet.frontend.actions.windowEntity
import fleet.frontend.layout.DialogEntity
import fleet.frontend.layout.DialogKey
import fleet.frontend.layout.newDialog
import fleet.frontend.layout.shownDialogs
import fleet.frontend.ui.layout.window.LocalWindowEntity
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.serializer
import noria.NoriaContext
import noria.StateCell
import noria.UiNode
import noria.UiRecorder
import noria.model.*
import noria.ui.components.FocusTargetScope
import noria.ui.components.list.ListActions
import noria.ui.components.list.ListItemOpts
import noria.ui.components.list.ListModel
import noria.ui.components.list.ListViewOptions
import noria.ui.components.list.defaultListCell
import noria.ui.components.list.hover

const val REVEAL_IN_INTERNAL_ACTION_TAG = "reveal-in-internal"

val gotoPanelDialogKey = DialogKey("goto-panel")

data class GotoProviderSearchOption(val name: String)

/** The query typed into the panel, as results carry it. */
class GotoMatcher(val query: String) {
  fun toMatcher(): TextMatching.Matcher = TextMatching.Matcher(query)
}

interface GotoProvider<R> {
  suspend fun search(queryText: String, options: MutableMap<GotoProviderSearchOption, Boolean>, limit: Int): Flow<R>

  /** Shows [result]: a list whose rows open (confirm) their item. */
  @Composable
  fun FocusTargetScope.resultContent(
    result: R,
    options: Map<GotoProviderSearchOption, StateCell<Boolean>>,
    onRenderLastItem: (ListModel<*>, ListActions<*>) -> Unit,
  )

  /** Whether results follow changes of the store while the query stays. */
  val reactive: Boolean get() = false
}

interface GotoProviderFactory<R> {
  data class ID(val id: String)

  val name: String
  val plaqueText: String?
  val NoriaContext.placeholderText: String
  val useSelectionForInitialQuery: Boolean get() = true
  val reuseQueryFromOtherProviders: Boolean get() = false

  @Composable
  fun NoriaContext.createProvider(actionContext: ActionContext): GotoProvider<R>
}

data class GotoProviderFactoryEntity(override val eid: EID) : Entity {
  val factory: GotoProviderFactory<*> by factoryAttr

  companion object : EntityType<GotoProviderFactoryEntity>(GotoProviderFactoryEntity::class, ::GotoProviderFactoryEntity) {
    val idAttr = requiredValue("id", String.serializer(), Indexing.UNIQUE)
    val factoryAttr = requiredTransient<GotoProviderFactory<*>>("factory")
  }
}

fun ContributionScope.gotoProviderFactory(id: GotoProviderFactory.ID, factory: GotoProviderFactory<*>) {
  entity(GotoProviderFactoryEntity.idAttr, id.id)?.delete()
  contribute(factory, new(GotoProviderFactoryEntity) {
    set(GotoProviderFactoryEntity.idAttr, id.id)
    set(GotoProviderFactoryEntity.factoryAttr, factory)
  })
}

/** The action that opens a panel of the providers [providerIds]; [onOpen] runs first. */
fun showGotoProviderAction(
  id: ActionId,
  name: String,
  providerIds: List<GotoProviderFactory.ID>,
  trigger: Trigger?,
  onOpen: (ActionContext) -> Unit,
): Action = Action(id, ActionPresentation(name), setOfNotNull(trigger)) { context ->
  onOpen(context)
  performGotoPanelAction(providerIds, context.pluginScope, context)
  Propagate.STOP
}

/** Opens a panel of the providers [goToProviderIds], in the context [goToProvider] makes of [context]. */
fun performGotoPanelAction(
  goToProviderIds: List<GotoProviderFactory.ID>,
  pluginScope: PluginScope,
  context: ActionContext,
  goToProvider: ((ActionContext) -> ActionContext)? = null,
) {
  val panelContext = goToProvider?.invoke(context) ?: context
  val factories = goToProviderIds.map {
    entity(GotoProviderFactoryEntity.idAttr, it.id)?.factory ?: error("No goto provider ${it.id}")
  }
  val panel = changeStore {
    shownDialogs(gotoPanelDialogKey).forEach { it.delete() }
    val dialog = newDialog(gotoPanelDialogKey, factories.joinToString { it.name }, "", panelContext.windowEntity)
    val panel = GotoPanel(dialog, factories, panelContext, pluginScope)
    new(GotoPanelEntity) {
      set(GotoPanelEntity.dialogAttr, dialog)
      set(GotoPanelEntity.panelAttr, panel)
    }
    panel
  }
  panel.type("")
}

data class GotoPanelEntity(override val eid: EID) : Entity {
  val panel: GotoPanel by panelAttr

  companion object : EntityType<GotoPanelEntity>(GotoPanelEntity::class, ::GotoPanelEntity) {
    val dialogAttr = requiredRef<DialogEntity>("dialog", RefFlags.CASCADE_DELETE_BY)
    val panelAttr = requiredTransient<GotoPanel>("panel")
  }
}

/** The goto panel shown last, if one is open. */
fun openGotoPanel(): GotoPanel? = GotoPanelEntity.all().maxByOrNull { it.eid }?.panel

/** An open panel: [type] sets the query, [render] records the providers' lists, [pick] opens a row. */
class GotoPanel internal constructor(
  val dialog: DialogEntity,
  factories: List<GotoProviderFactory<*>>,
  context: ActionContext,
  private val pluginScope: PluginScope,
) {
  private val noria = NoriaContext(pluginScope, mapOf(LocalPluginScope to pluginScope, LocalWindowEntity to dialog.window)) { context }
  private lateinit var providers: List<GotoProvider<*>>
  var query: String = ""
    private set
  /** The last result of each provider, by its index. */
  val results = MutableStateFlow<Map<Int, Any?>>(emptyMap())
  private var search: Job? = null

  init {
    noria.render { providers = factories.map { with(it) { createProvider(context) } } }
  }

  /** Sets the query and searches again. */
  fun type(text: String) {
    query = text
    search?.cancel()
    results.value = emptyMap()
    search = pluginScope.saga(dialog) {
      providers.forEachIndexed { i, provider ->
        launch { provider.search(text, mutableMapOf(), 100).collect { r -> results.update { it + (i to r) } } }
      }
    }
  }

  @Suppress("UNCHECKED_CAST")
  fun render(): UiNode = noria.render {
    val shown = results.value
    providers.forEachIndexed { i, provider ->
      if (i in shown) with(provider as GotoProvider<Any?>) {
        FocusTargetScope(this@render).resultContent(shown[i], emptyMap()) { _, _ -> }
      }
    }
  }

  fun rows(): List<UiNode> = render().walk().filter { it.kind == "row" }.toList()

  /** Opens the row at [index] (from 0) as a click on it would. */
  fun pick(index: Int) {
    val row = rows()[index]
    (row.onClick ?: error("Row ${index + 1} can't be opened")).invoke()
  }

  /** Runs the dot action [name] of the row at [index]: hovers it, opens its "⋯" menu and clicks the item. */
  fun dot(index: Int, name: String) {
    rows()[index].hover()
    val button = rows()[index].walk().firstOrNull { it.kind == "button" && it.text == "moreHorizontal" } ?: error("Row ${index + 1} has no dot actions")
    button.onClick!!.invoke()
    val items = rows()[index].walk().filter { it.kind == "menu item" }.toList()
    val item = items.firstOrNull { it.text?.trimEnd('…', '.') == name.trimEnd('…', '.') }
               ?: error("No dot action '$name' in row ${index + 1}: ${items.map { it.text }}")
    item.onClick!!.invoke()
  }
}

fun getGotoPanelListViewOptions(): ListViewOptions = ListViewOptions()

fun NoriaContext.gotoPanelListCell(opts: ListItemOpts, modifier: Modifier = Modifier, content: (ItemCellColors) -> Unit) =
  defaultListCell(opts, modifier = modifier, content = content)

fun NoriaContext.GotoListSeparator() {
  UiRecorder.node("separator", "")
}
