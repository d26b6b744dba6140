/*
 * Gives the terminal bell setting its displayed name and places it in the terminal settings group.
 */
package fleet.frontend.run.impl.terminal

import fleet.frontend.settings.SettingUiBuilder
import fleet.frontend.settings.SettingsGroups

internal object TerminalBellUiConfig : (SettingUiBuilder) -> Unit {
  override operator fun invoke(builder: SettingUiBuilder) {
    builder.presentableName = "Terminal bell"
    builder.group = SettingsGroups.terminal
  }
}
