/*
 * Renders the terminal font-family setting as a drop-down bound to terminalFontFamily at the given
 * settings location and filtered by the matcher.
 */
package fleet.frontend.run.impl.terminal

import fleet.common.settings.SettingsFileLocation
import fleet.compose.foundation.text.availableFontFamilies
import fleet.compose.theme.text.TextMatching
import fleet.frontend.editor.EditorRenderingSettingsKeys
import fleet.plugins.misc.frontend.settings.dropDownListWithCustomMapping
import noria.NoriaContext
import noria.StateCell

internal object TerminalFontFamilyRenderer : (NoriaContext, SettingsFileLocation, TextMatching.Matcher, StateCell<Any?>) -> Unit {
  override fun invoke(context: NoriaContext, location: SettingsFileLocation, matcher: TextMatching.Matcher, alteringMutableState: StateCell<Any?>) {
    // The extra entry comes after all installed font families and, like them, is stored under its
    // own display text, so changing that text changes the stored value.
    val options = availableFontFamilies() + "Same as in the editor"

    // Each option maps to itself
    context.dropDownListWithCustomMapping(
      terminalFontFamily,
      location,
      matcher,
      options.associateWith { it }
    )
  }
}
