/*
 * Describes the settings UI for the focus-editor-on-Esc option: a display name and its place in
 * the terminal settings group.
 */
package fleet.frontend.run.impl.terminal

import fleet.frontend.settings.SettingUiBuilder
import fleet.frontend.settings.SettingsGroups

internal object TerminalFocusEditorOnEscUi : (SettingUiBuilder) -> Unit {
  override fun invoke(uiBuilder: SettingUiBuilder) {
    uiBuilder.apply {
      presentableName = "Focus editor on Esc"
      group = SettingsGroups.terminal
    }
  }
}
