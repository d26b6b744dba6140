// Stand-in for the host's frontend settings (fleet.frontend.settings): the settings of this machine,
// the builders plug-ins describe their settings with, and the settings view, which shows a setting
// with the renderer its plug-in registered.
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
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.common.settings.SettingsLocation
import noria.NoriaContext
import noria.UiRecorder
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

  internal var render: SettingRenderer? = null

  fun renderer(renderer: SettingRenderer) {
    render = renderer
  }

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
  internal val settings = HashMap<String, SettingBuilder>()

  fun setting(key: SettingsKey<*>, builder: SettingBuilder.() -> Unit = {}) {
    settings[key.id] = SettingBuilder().apply(builder)
  }
}

/** The settings a loaded plug-in registered. */
data class SettingsRegistrationEntity(override val eid: EID) : Entity {
  val registrar: SettingsRegistrar by registrarAttr

  companion object : EntityType<SettingsRegistrationEntity>(SettingsRegistrationEntity::class, ::SettingsRegistrationEntity) {
    val registrarAttr = requiredTransient<SettingsRegistrar>("registrar")
  }
}

fun ContributionScope.registerSettings(registration: (SettingsRegistrar) -> Unit) {
  val registrar = SettingsRegistrar().also(registration)
  contribute(registrar, new(SettingsRegistrationEntity) { it[SettingsRegistrationEntity.registrarAttr] = registrar })
}

/** Shows the setting [settingsKey] of the settings file of [location] with the renderer registered for it. */
fun NoriaContext.settingView(settingsKey: String, location: SettingsLocation) {
  val setting = SettingsRegistrationEntity.all().firstNotNullOfOrNull { it.registrar.settings[settingsKey] }
  val file = if (location == SettingsLocation.WORKSPACE) SettingsFileLocation.Workspace else SettingsFileLocation.Host(localHostId)
  UiRecorder.node("setting", setting?.uiBuilder?.presentableName?.ifEmpty { null } ?: settingsKey) {
    setting?.uiBuilder?.render?.invoke(this, file, TextMatching.Matcher(""), StateCell(null))
  }
}
