/*
 * Defaults terminal font smoothing to the smoothing that the editor font's raster defaults
 * specify, looked up again on each call.
 */
package fleet.frontend.run.impl.terminal

import androidx.compose.ui.text.FontSmoothing
import fleet.compose.foundation.text.FontRasterSettingsFleetDefaults

internal object TerminalFontSmoothingDefault : () -> FontSmoothing {
  override fun invoke(): FontSmoothing {
    return FontRasterSettingsFleetDefaults.defaultForEditorFont().smoothing
  }
}
