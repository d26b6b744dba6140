// Stand-in for the host's tab headers (fleet.frontend.ui.tabs): the icon and label are recorded in a tab.
package fleet.frontend.ui.tabs

import androidx.compose.ui.graphics.Color
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import noria.shown

data class TabHeaderStyle(val text: Color, val italic: Boolean, val bold: Boolean)

/** [state] and [closingPolicy] are the view header's, passed through; preview tabs are italic. */
fun tabHeader(state: Any?, icon: () -> Unit, closingPolicy: Any?, isPreview: Boolean,
              label: (style: TabHeaderStyle, isHovered: Boolean) -> Unit) {
  shown("tab", "") {
    icon()
    label(TabHeaderStyle(theme[ThemeKeys.textPrimary], italic = isPreview, bold = false), false)
  }
}
