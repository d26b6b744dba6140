// Stand-in for the host's lists (noria.ui.components.list): a list is recorded as rows; a click on a
// row opens its item as the list's open handler says.
package noria.ui.components.list

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fleet.compose.theme.ThemeKey
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.itemCellColors
import noria.NoriaContext
import noria.UiNode
import noria.model.Propagate
import noria.shown
import noria.ui.events.HandlerScope

val DefaultListCellHeight: Dp = 24.dp

data class ListItemOpts(val isSelected: Boolean = false, val isCursor: Boolean = false, val isHovered: Boolean = false)

/** One row: [text] is what the row shows as its name; items that are not [selectable] can't be opened. */
class ListItem<T>(
  key: Any?,
  val value: T,
  heightKey: ThemeKey<Dp>? = null,
  val selectable: Boolean = true,
  val text: String? = null,
  val render: NoriaContext.(ListItemOpts) -> Unit,
)

class ListState(@Volatile var cursor: Int = 0, @Volatile var hovered: Int = -1)

private val hovers = java.util.Collections.synchronizedMap(java.util.WeakHashMap<UiNode, () -> Unit>())

/** Puts the pointer over this recorded row (it shows what a hovered row shows from the next pass on). */
fun UiNode.hover() = (hovers[this] ?: error("Not a list row")).invoke()

class ListViewOptions

interface ListActions<T>

class ListModel<T>(
  val items: List<ListItem<T>>,
  val state: ListState,
  options: ListViewOptions,
  val onOpen: HandlerScope.(List<T>) -> Propagate,
)

fun defaultListState(): ListState = ListState()

fun <T> listModel(items: List<ListItem<T>>, state: ListState, options: ListViewOptions,
                  onOpen: HandlerScope.(List<T>) -> Propagate): ListModel<T> = ListModel(items, state, options, onOpen)

fun <T> InnerList(model: ListModel<T>, showIndices: Boolean = false) {
  val context = NoriaContext.current()
  // the cursor skips rows that can't be opened (headers, separators); only those that can are numbered
  if (model.items.getOrNull(model.state.cursor)?.selectable != true) model.state.cursor = model.items.indexOfFirst { it.selectable }.coerceAtLeast(0)
  var number = 0
  shown("list", "") {
    model.items.forEachIndexed { index, item ->
      val open = {
        model.state.cursor = index
        model.onOpen(HandlerScope(context.requireActionContext()), listOf(item.value))
        Unit
      }
      val opts = ListItemOpts(isSelected = index == model.state.cursor, isCursor = index == model.state.cursor, isHovered = index == model.state.hovered)
      val text = item.text?.let { if (showIndices && item.selectable) "${++number}. $it" else it }
      val row = shown(if (item.selectable) "row" else "label", text, onClick = open.takeIf { item.selectable }) { item.render(context, opts) }
      hovers[row] = { model.state.hovered = index }
    }
  }
}

fun defaultListCell(
  opts: ListItemOpts,
  colors: () -> ItemCellColors = { itemCellColors(opts) },
  modifier: Modifier = Modifier,
  content: (ItemCellColors) -> Unit,
) {
  shown("cell", null, modifier) { content(colors()) }
}
