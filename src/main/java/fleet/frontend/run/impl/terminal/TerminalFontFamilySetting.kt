/*
 * Attaches a font-name reporter and the font-family UI to the terminal font setting.
 */
package fleet.frontend.run.impl.terminal

import fleet.frontend.settings.FontReports
import fleet.frontend.settings.SettingBuilder

internal object TerminalFontFamilySetting : (SettingBuilder) -> Unit {
  override fun invoke(setting: SettingBuilder) {
    setting.apply {
      // The reporter also accepts the editor-fallback label with spaces turned into underscores,
      // giving Same_as_in_the_editor.
      reporter(FontReports.createReporter(FontReports.FONT_NAMES + "Same as in the editor".replace(' ', '_')))
      ui(TerminalFontFamilyUi)
    }
  }
}
