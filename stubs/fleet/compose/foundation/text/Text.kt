// Stand-in for the host's font helpers (fleet.compose.foundation.text): font families of this machine,
// raster defaults and text decorations as plain values.
package fleet.compose.foundation.text

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.FontHinting
import androidx.compose.ui.text.FontSmoothing

data class NoriaTextDecoration(val color: Color, val style: Style) {
  enum class Style { SOLID }
}

data class FontRasterSettings(val hinting: FontHinting, val smoothing: FontSmoothing)

object FontRasterSettingsFleetDefaults {
  fun defaultForEditorFont(): FontRasterSettings = FontRasterSettings(FontHinting.Slight, FontSmoothing.AntiAlias)
}

/** The font families installed here; the JDK's logical families when none can be listed. */
fun availableFontFamilies(): List<String> =
  runCatching { java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().availableFontFamilyNames.toList() }
    .getOrNull()?.takeIf { it.isNotEmpty() }
  ?: listOf("Dialog", "DialogInput", "Monospaced", "SansSerif", "Serif")
