/*
 * Gives the terminal font-size setting the display name "Font size" and puts it in the terminal
 * settings group.
 */
package fleet.frontend.run.impl.terminal

import fleet.frontend.settings.SettingUiBuilder
import fleet.frontend.settings.SettingsGroups

internal object TerminalFontSizeUi : (SettingUiBuilder) -> Unit {
  override fun invoke(uiBuilder: SettingUiBuilder) {
    uiBuilder.apply {
      presentableName = "Font size"
      group = SettingsGroups.terminal
    }
  }
}
