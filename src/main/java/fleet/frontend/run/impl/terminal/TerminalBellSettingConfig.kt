/*
 * Configures the terminal bell setting by applying TerminalBellUiConfig through the builder.
 */
package fleet.frontend.run.impl.terminal

import fleet.frontend.settings.SettingBuilder

internal object TerminalBellSettingConfig : (SettingBuilder) -> Unit {
  override fun invoke(builder: SettingBuilder) {
    builder.ui(TerminalBellUiConfig)
  }
}
