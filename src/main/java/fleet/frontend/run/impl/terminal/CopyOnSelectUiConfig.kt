/*
 * Gives the copy-on-select setting its displayed name and places it in the terminal settings
 * group, like the other terminal settings.
 */
package fleet.frontend.run.impl.terminal

import fleet.frontend.settings.SettingUiBuilder
import fleet.frontend.settings.SettingsGroups

internal object CopyOnSelectUiConfig : (SettingUiBuilder) -> Unit {
  override operator fun invoke(builder: SettingUiBuilder) {
    builder.presentableName = "Copy to clipboard on selection"
    builder.group = SettingsGroups.terminal
  }
}
