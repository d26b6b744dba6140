/*
 * Gives the caret shape setting its displayed name and places it in the terminal settings group.
 */
package fleet.frontend.run.impl.terminal

import fleet.frontend.settings.SettingUiBuilder
import fleet.frontend.settings.SettingsGroups

internal object CaretShapeUiConfig : (SettingUiBuilder) -> Unit {
  override operator fun invoke(builder: SettingUiBuilder) {
    builder.presentableName = "Caret shape"
    builder.group = SettingsGroups.terminal
  }
}
