// Stand-in for the host's frontend settings (fleet.frontend.settings): the settings of this machine,
// and the builders plug-ins describe their settings with (run, then kept as contributions only).
package fleet.frontend.settings

import fleet.api.FileAddress
import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.SettingsKey
import fleet.common.settings.fileAt
import fleet.common.settings.queryHostSettings
import fleet.compose.foundation.text.availableFontFamilies
import fleet.compose.theme.text.TextMatching
import fleet.frontend.localHostId
import fleet.kernel.plugins.ContributionScope
import noria.NoriaContext
import noria.StateCell

/** The value of [key] here: the workspace's, else this machine's user settings, else the default. */
fun <T> queryFrontendSettings(key: SettingsKey<T>): T = queryHostSettings(localHostId, key)

fun SettingsFileLocation.fileAddress(): FileAddress = fileAt(this)?.file ?: error("No settings file is loaded for $this")

data class SettingsGroup(val name: String)

object SettingsGroups {
  val terminal = SettingsGroup("Terminal")
}

typealias SettingRenderer = NoriaContext.(SettingsFileLocation, TextMatching.Matcher, StateCell<Any?>) -> Unit

/** How a setting is shown in the settings view. */
class SettingUiBuilder {
  var presentableName: String = ""
  var group: SettingsGroup? = null
  var priority: Int = 0

  fun renderer(renderer: SettingRenderer) {}

  /** The values the view offers at a location, with their names. */
  fun optionsNames(names: (SettingsFileLocation) -> Map<Any, String>) {}
}

class SettingBuilder {
  val uiBuilder = SettingUiBuilder()

  fun ui(body: SettingUiBuilder.() -> Unit) = uiBuilder.body()

  /** Usage reports are not sent here. */
  fun reporter(reporter: (Any?) -> String) {}
}

object FontReports {
  val FONT_NAMES: List<String> by lazy { availableFontFamilies().map { it.replace(' ', '_') } }

  /** Reports a font among [names] by its name, any other as "other". */
  fun createReporter(names: List<String>): (Any?) -> String = { "$it".replace(' ', '_').takeIf(names::contains) ?: "other" }
}

/** What a plug-in registers: its settings, and the order of settings in a group. */
class SettingsRegistrar {
  val groupOrders = HashMap<SettingsGroup, List<SettingsKey<*>>>()

  fun setting(key: SettingsKey<*>, builder: SettingBuilder.() -> Unit = {}) {
    SettingBuilder().apply(builder)
  }
}

fun ContributionScope.registerSettings(registration: (SettingsRegistrar) -> Unit) {
  contribute(SettingsRegistrar().also(registration))
}
