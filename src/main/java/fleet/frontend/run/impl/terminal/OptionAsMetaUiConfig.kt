/*
 * Gives the option-as-meta setting its displayed name and places it in the terminal settings
 * group.
 */
package fleet.frontend.run.impl.terminal

import fleet.frontend.settings.SettingUiBuilder
import fleet.frontend.settings.SettingsGroups

internal object OptionAsMetaUiConfig : (SettingUiBuilder) -> Unit {
  override operator fun invoke(builder: SettingUiBuilder) {
    // The label holds a Unicode escape for a key symbol.
    builder.presentableName = "Use \u2325 Option as Meta key"
    builder.group = SettingsGroups.terminal
  }
}
