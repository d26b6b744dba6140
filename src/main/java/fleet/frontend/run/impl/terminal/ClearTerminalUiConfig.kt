/*
 * Gives the clear-terminal setting its displayed name and places it in the terminal settings
 * group.
 */
package fleet.frontend.run.impl.terminal

import fleet.frontend.settings.SettingUiBuilder
import fleet.frontend.settings.SettingsGroups

internal object ClearTerminalUiConfig : (SettingUiBuilder) -> Unit {
  override operator fun invoke(builder: SettingUiBuilder) {
    // The label holds a Unicode escape for a key symbol shown before K.
    builder.presentableName = "Clear terminal on \u2318K"
    builder.group = SettingsGroups.terminal
  }
}
