// Stand-in for the host's settings view pieces (fleet.plugins.misc.frontend.settings): drop-down lists,
// the "edit in JSON" link, group orders, and the settings view itself, recorded for the example host.
package fleet.plugins.misc.frontend.settings

import androidx.compose.ui.unit.Dp
import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.SettingsKey
import fleet.common.settings.changeInLocation
import fleet.common.settings.querySettingsInLocation
import fleet.compose.theme.text.TextMatching
import fleet.frontend.settings.SettingUiBuilder
import fleet.frontend.settings.SettingsGroup
import fleet.frontend.settings.SettingsRegistrar
import fleet.frontend.settings.SettingsRegistrationEntity
import noria.NoriaContext
import noria.StateCell
import noria.UiRecorder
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
      UiRecorder.node("option", null, pick) { list(item, ListItemOpts(isSelected = item == active)) }
    }
  }
}

fun NoriaContext.editInJsonLink(key: SettingsKey<*>, matcher: TextMatching.Matcher, showKey: Boolean, onClick: () -> Unit) {
  UiRecorder.node("link", if (showKey) "Edit \"${key.id}\" in settings.json" else "Edit in settings.json", onClick)
}

fun SettingsRegistrar.propertiesOrderForGroup(group: SettingsGroup, keys: List<SettingsKey<*>>) {
  groupOrders[group] = keys
}

/** The settings view: every registered setting that has a name, by group and order, with its value at [location]. */
fun NoriaContext.settingsView(location: SettingsFileLocation) {
  val registrars = SettingsRegistrationEntity.all().map { it.registrar }
  val orders = registrars.flatMap { it.groupOrders.entries }.associate { it.key to it.value }
  registrars.flatMap { it.settings }.filter { it.second.uiBuilder.presentableName.isNotEmpty() }
    .groupBy { it.second.uiBuilder.group }
    .forEach { (group, settings) ->
      val order = orders[group].orEmpty()
      UiRecorder.node("group", group?.name ?: "Other") {
        settings.sortedWith(compareBy({ order.indexOf(it.first).takeIf { i -> i >= 0 } ?: Int.MAX_VALUE }, { it.second.uiBuilder.priority }))
          .forEach { (key, builder) -> settingRow(key, builder.uiBuilder, location) }
      }
    }
}

@Suppress("UNCHECKED_CAST")
private fun <T> NoriaContext.settingRow(key: SettingsKey<T>, ui: SettingUiBuilder, location: SettingsFileLocation) {
  val value = querySettingsInLocation(location, key)
  UiRecorder.node("setting", "${ui.presentableName}: $value") {
    val options = ui.options?.invoke(location)
    when {
      ui.shownBy != null -> ui.shownBy!!.invoke(this, location, TextMatching.Matcher(""), StateCell<Any?>(null))
      options != null -> options.forEach { (v, name) -> UiRecorder.node("option", name, onClick = { changeInLocation(key, location, v as T) }) }
      value is Boolean -> UiRecorder.node("toggle", if (value) "on" else "off", onClick = { changeInLocation(key, location, !value as T) })
    }
  }
}
