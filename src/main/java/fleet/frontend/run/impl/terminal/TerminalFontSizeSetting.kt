/*
 * Configures the terminal font-size setting only by attaching TerminalFontSizeUi.
 */
package fleet.frontend.run.impl.terminal

import fleet.frontend.settings.SettingBuilder

internal object TerminalFontSizeSetting : (SettingBuilder) -> Unit {
  override fun invoke(setting: SettingBuilder) {
    setting.ui(TerminalFontSizeUi)
  }
}
