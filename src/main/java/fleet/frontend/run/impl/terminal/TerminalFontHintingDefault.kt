/*
 * Defaults terminal font hinting to the hinting from the editor font's raster defaults, which is
 * read again on each call.
 */
package fleet.frontend.run.impl.terminal

import androidx.compose.ui.text.FontHinting
import fleet.compose.foundation.text.FontRasterSettingsFleetDefaults

internal object TerminalFontHintingDefault : () -> FontHinting {
  override fun invoke(): FontHinting {
    return FontRasterSettingsFleetDefaults.defaultForEditorFont().hinting
  }
}
