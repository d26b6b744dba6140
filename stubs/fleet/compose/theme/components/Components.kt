// Stand-in for the host's themed components (fleet.compose.theme.components): what they show (texts,
// icon names, buttons with their click, menus and their items, separators) is recorded.
package fleet.compose.theme.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import fleet.compose.theme.ThemeKey
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.TextMatching
import fleet.compose.theme.text.TextSpec
import fleet.compose.theme.theme
import noria.NoriaContext
import noria.shown
import noria.ui.components.list.ListItemOpts
import noria.ui.events.HandlerScope

/**
 * Components here draw nothing: each records a node through shown with its kind, text and
 * modifier, plus a click only when enabled; colours, styles, tints, palettes, shortcuts and sizes
 * are accepted but ignored, and buildStringWithMatcher returns the text unchanged.
 */
object Thickness {
  val regular: Dp = 1.dp
}

val defaultIconSize: DpSize = DpSize(16.dp, 16.dp)

data class ItemCellColors(val text: Color, val secondaryText: Color, val palette: Map<String, Color>)

fun itemCellColors(opts: ListItemOpts): ItemCellColors {
  val text = theme[ThemeKeys.textPrimary]
  return ItemCellColors(text, theme[ThemeKeys.textTertiary], mapOf("icon" to text))
}

class ButtonStyle(name: String)

fun NoriaContext.dimmedGhostButtonStyle(): ButtonStyle = ButtonStyle("dimmedGhost")

fun UiText(
  text: String,
  color: Color? = null,
  modifier: Modifier = Modifier,
  style: ThemeKey<TextSpec>? = null,
  textSpec: TextSpec? = null,
  backgroundColor: Color? = null,
) {
  shown("text", text, modifier)
}

/** The text with the matched parts highlighted; highlights are painting only, so the text. */
fun buildStringWithMatcher(text: String, matches: TextMatching.Matcher?, style: ThemeKey<TextSpec> = TextStyleKeys.default,
                           textAttrs: Color? = null): String = text

fun Icon(iconKey: ThemeKey<String>, modifier: Modifier = Modifier, tint: Map<String, Color>? = null,
         palette: Map<String, Color>? = null) {
  shown("icon", iconKey.name, modifier)
}

fun SmallButton(text: String, onClick: HandlerScope.() -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true,
                shortcut: String? = null) {
  val context = NoriaContext.current()
  val click = { HandlerScope(context.requireActionContext()).onClick() }
  shown(if (enabled) "button" else "disabled button", text, modifier, click.takeIf { enabled })
}

fun HorizontalSeparator(modifier: Modifier) {
  shown("separator", "", modifier)
}

class MenuItem(val text: String, val enabled: Boolean = true, val onClick: () -> Unit)

fun Menu(items: List<MenuItem>) {
  shown("menu", "") {
    items.forEach { shown("menu item", it.text, onClick = it.onClick.takeIf { _ -> it.enabled }) }
  }
}
