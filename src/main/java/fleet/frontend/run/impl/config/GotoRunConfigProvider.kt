package fleet.frontend.run.impl.config

import androidx.compose.runtime.Composable
import fleet.api.FileAddress
import fleet.api.createDirectories
import fleet.api.exists
import fleet.api.parent
import fleet.api.resolveChild
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.isSingleFile
import fleet.common.topology.Filesystem
import fleet.compose.theme.ThemeKey
import fleet.compose.theme.components.Icon
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.navigation.navigate
import fleet.frontend.navigation.FileViewLocation
import fleet.frontend.navigation.fileViewId
import fleet.frontend.navigation.navigationLocation
import fleet.frontend.ui.gotoPanel.GotoProvider
import fleet.frontend.ui.gotoPanel.GotoProviderSearchOption
import fleet.frontend.ui.gotoPanel.getGotoPanelListViewOptions
import fleet.frontend.ui.gotoPanel.gotoPanelListCell
import fleet.frontend.ui.layout.closeDialogAction
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import noria.StateCell
import noria.model.Propagate
import noria.model.performAction
import noria.scope
import noria.ui.components.FocusTargetScope
import noria.ui.components.list.InnerList
import noria.ui.components.list.ListActions
import noria.ui.components.list.ListItem
import noria.ui.components.list.ListModel
import noria.ui.components.list.defaultListState
import noria.ui.components.list.listModel
import noria.ui.layout.OverlayHostKey

/**
 * A goto panel listing the folders a run.json can be created or edited in; confirming one calls
 * [onConfirm] with it.
 */
abstract class GotoRunConfigProvider : GotoProvider<GotoRunConfigProvider.Result> {
  /** A folder that can hold a `.fleet/run.json`; folders are listed by path. */
  data class OrderedFileAddress(val fileAddress: FileAddress) : Comparable<OrderedFileAddress> {
    override fun compareTo(other: OrderedFileAddress): Int = FileAddress.comparator(naturalOrder()).compare(fileAddress, other.fileAddress)
  }

  /** The folders whose path holds the query. */
  data class Result(val query: String, val fileAddresses: List<OrderedFileAddress>)

  abstract val hostKey: OverlayHostKey
  abstract val icon: ThemeKey<String>

  abstract suspend fun queryFileAddresses(): Flow<List<OrderedFileAddress>>

  abstract fun FileAddress.onConfirm()

  override val reactive: Boolean = true

  override suspend fun search(queryText: String, options: MutableMap<GotoProviderSearchOption, Boolean>, limit: Int): Flow<Result> =
    queryFileAddresses().map { addresses ->
      Result(queryText, addresses.filter { it.fileAddress.path.value.contains(queryText, ignoreCase = true) }.take(limit))
    }

  @Composable
  override fun FocusTargetScope.resultContent(
    result: Result,
    options: Map<GotoProviderSearchOption, StateCell<Boolean>>,
    onRenderLastItem: (ListModel<*>, ListActions<*>) -> Unit,
  ) {
    // the list state is keyed by the query, so it is reset when the query changes
    val listState = scope(result.query) { defaultListState() }
    val items = result.fileAddresses.map { address ->
      ListItem(key = address, value = address, text = address.fileAddress.path.value) { opts ->
        gotoPanelListCell(opts) { Icon(icon) }
      }
    }
    val model = listModel(items, listState, getGotoPanelListViewOptions()) { addresses ->
      actionContext.performAction(closeDialogAction)
      addresses.forEach { it.fileAddress.onConfirm() }
      Propagate.STOP
    }
    InnerList(model, showIndices = true)
  }
}

/** The folders of the workspace's project roots, each once, by path. */
fun fileAddressesQuery(): List<GotoRunConfigProvider.OrderedFileAddress> =
  SharedProjectRootEntity.all().filter { !it.isSingleFile }
    .map { GotoRunConfigProvider.OrderedFileAddress(it.fileAddress) }
    .distinct().sorted()

/**
 * Opens `.fleet/run.json` of [fileAddress], writing the template there first when there is none;
 * the caret goes where the template marks it.
 */
fun createNewRunConfigFile(fileAddress: FileAddress, pluginScope: PluginScope) {
  pluginScope.launch {
    val runJson = fileAddress.resolveChild(".fleet/run.json")
    val fs = Filesystem.lookup(fileAddress.hostId) ?: return@launch
    // the template's caret belongs to the template it writes: an existing file opens as it is
    if (fs.exists(runJson.path)) {
      navigate(fileViewId, FileViewLocation(runJson.navigationLocation()), ShowOpts(window = lastFocusedWindow()))
      return@launch
    }
    val template = runJsonTemplate(runJson)
    runJson.parent()?.let { fs.createDirectories(it.path) }
    fs.writeFile(runJson.path, template.replace("<caret>", "").toByteArray())
    navigate(runJson, template.indexOf("<caret>").coerceAtLeast(0).toLong(), ShowOpts(window = lastFocusedWindow()))
  }
}
