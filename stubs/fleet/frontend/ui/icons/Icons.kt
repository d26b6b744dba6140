// Stand-in for the host's status icons (fleet.frontend.ui.icons): an icon name with its status badge.
package fleet.frontend.ui.icons

import androidx.compose.ui.graphics.Color
import fleet.compose.theme.ThemeKey
import noria.shown

fun statusIcon(icon: ThemeKey<String>, status: ThemeKey<String>?, palette: Map<String, Color>? = null) {
  shown("icon", icon.name + (status?.let { " (${it.name})" } ?: ""))
}
