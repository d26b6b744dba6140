// Stand-in for the host's settings view pieces (fleet.plugins.misc.frontend.settings): drop-down lists,
// the "edit in JSON" link and group orders, recorded for the example host.
package fleet.plugins.misc.frontend.settings

import androidx.compose.ui.unit.Dp
import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.SettingsKey
import fleet.common.settings.changeInLocation
import fleet.common.settings.querySettingsInLocation
import fleet.compose.theme.text.TextMatching
import fleet.frontend.settings.SettingsGroup
import fleet.frontend.settings.SettingsRegistrar
import noria.NoriaContext
import noria.UiRecorder
import noria.UiNode
import noria.ui.components.list.ListItemOpts

/** A drop-down that sets [key] at [location] to one of [options] (value to shown name). */
fun <T> NoriaContext.dropDownListWithCustomMapping(key: SettingsKey<T>, location: SettingsFileLocation,
                                                   matcher: TextMatching.Matcher, options: Map<T, String>) {
  val current = querySettingsInLocation(location, key)
  UiRecorder.node("dropdown", options[current] ?: "$current") {
    options.forEach { (value, name) -> UiRecorder.node("option", name, onClick = { changeInLocation(key, location, value) }) }
  }
}

/** A drop-down of [items]; the items whose reactivity key is not false can be picked, which calls [onSelect]. */
fun <T> NoriaContext.dropDownListWithCustomMapping(
  name: String,
  matcher: TextMatching.Matcher,
  items: List<T>,
  width: Dp,
  getActive: () -> T,
  onSelect: (T) -> Unit,
  getCellKey: (T) -> Any,
  getCellReactivityKey: (T) -> Any,
  default: NoriaContext.(T, ListItemOpts) -> Unit,
  list: NoriaContext.(T, ListItemOpts) -> Unit,
) {
  val active = getActive()
  UiRecorder.node("dropdown", name) {
    default(active, ListItemOpts(isSelected = true))
    items.forEach { item ->
      val pick = { onSelect(item) }.takeIf { getCellReactivityKey(item) != false }
      // named by what it shows, so that a click on that picks it
      val row = UiRecorder.record(UiNode("row")) { list(item, ListItemOpts(isSelected = item == active)) }
      UiRecorder.node("option", row.walk().mapNotNull { it.text?.takeIf(String::isNotBlank) }.joinToString(" ").ifEmpty { null }, pick).children.addAll(row.children)
    }
  }
}

fun NoriaContext.editInJsonLink(key: SettingsKey<*>, matcher: TextMatching.Matcher, showKey: Boolean, onClick: () -> Unit) {
  UiRecorder.node("link", if (showKey) "Edit \"${key.id}\" in settings.json" else "Edit in settings.json", onClick)
}

fun SettingsRegistrar.propertiesOrderForGroup(group: SettingsGroup, keys: List<SettingsKey<*>>) {
  groupOrders[group] = keys
}
