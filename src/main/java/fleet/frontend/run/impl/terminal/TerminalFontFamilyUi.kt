/*
 * Names the terminal font-family setting "Font", places it in the terminal group, and uses
 * TerminalFontFamilyRenderer as its control.
 */
package fleet.frontend.run.impl.terminal

import fleet.frontend.settings.SettingUiBuilder
import fleet.frontend.settings.SettingsGroups

internal object TerminalFontFamilyUi : (SettingUiBuilder) -> Unit {
  override fun invoke(uiBuilder: SettingUiBuilder) {
    uiBuilder.apply {
      presentableName = "Font"
      group = SettingsGroups.terminal
      renderer(TerminalFontFamilyRenderer)
    }
  }
}
