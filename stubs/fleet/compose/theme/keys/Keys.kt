// Stand-in for the host's theme keys (fleet.compose.theme.keys): colour and text style keys with plain
// defaults, and the attributes a text attribute key resolves to in a theme.
package fleet.compose.theme.keys

import androidx.compose.ui.graphics.Color
import fleet.compose.theme.Theme
import fleet.compose.theme.ThemeKey
import fleet.compose.theme.text.FontSpec
import fleet.compose.theme.text.TextSpec
import noria.model.components.editor.TextAttributesKey

/**
 * Every colour key here defaults to Color.Unspecified, so a theme with no value of its own for
 * such a key gives that unspecified colour instead of failing. Text style keys default to the JDK
 * logical families SansSerif or Monospaced at size 13. textAttrs prefers an entry the theme was
 * patched with under the key's name; otherwise it builds attributes from the key's own fields and
 * treats any text decoration as an underline.
 */
private fun color(name: String) = ThemeKey(name, Color.Unspecified)

object ThemeKeys {
  val Border = color("border")
  val PopupBackground = color("popup.background")
  val editorCaretBackground = color("editor.caret.background")
  val islandBackground = color("island.background")
  val textPrimary = color("text.primary")
  val textTertiary = color("text.tertiary")
  val terminalAnsiBackgroundBlack = color("terminal.ansi.background.black")
  val terminalAnsiBackgroundRed = color("terminal.ansi.background.red")
  val terminalAnsiBackgroundGreen = color("terminal.ansi.background.green")
  val terminalAnsiBackgroundYellow = color("terminal.ansi.background.yellow")
  val terminalAnsiBackgroundBlue = color("terminal.ansi.background.blue")
  val terminalAnsiBackgroundMagenta = color("terminal.ansi.background.magenta")
  val terminalAnsiBackgroundCyan = color("terminal.ansi.background.cyan")
  val terminalAnsiBackgroundWhite = color("terminal.ansi.background.white")
  val terminalAnsiBackgroundBrightBlack = color("terminal.ansi.background.brightBlack")
  val terminalAnsiBackgroundBrightRed = color("terminal.ansi.background.brightRed")
  val terminalAnsiBackgroundBrightGreen = color("terminal.ansi.background.brightGreen")
  val terminalAnsiBackgroundBrightYellow = color("terminal.ansi.background.brightYellow")
  val terminalAnsiBackgroundBrightBlue = color("terminal.ansi.background.brightBlue")
  val terminalAnsiBackgroundBrightMagenta = color("terminal.ansi.background.brightMagenta")
  val terminalAnsiBackgroundBrightCyan = color("terminal.ansi.background.brightCyan")
  val terminalAnsiBackgroundBrightWhite = color("terminal.ansi.background.brightWhite")
  val terminalAnsiTextBlack = color("terminal.ansi.text.black")
  val terminalAnsiTextRed = color("terminal.ansi.text.red")
  val terminalAnsiTextGreen = color("terminal.ansi.text.green")
  val terminalAnsiTextYellow = color("terminal.ansi.text.yellow")
  val terminalAnsiTextBlue = color("terminal.ansi.text.blue")
  val terminalAnsiTextMagenta = color("terminal.ansi.text.magenta")
  val terminalAnsiTextCyan = color("terminal.ansi.text.cyan")
  val terminalAnsiTextWhite = color("terminal.ansi.text.white")
  val terminalAnsiTextBrightBlack = color("terminal.ansi.text.brightBlack")
  val terminalAnsiTextBrightRed = color("terminal.ansi.text.brightRed")
  val terminalAnsiTextBrightGreen = color("terminal.ansi.text.brightGreen")
  val terminalAnsiTextBrightYellow = color("terminal.ansi.text.brightYellow")
  val terminalAnsiTextBrightBlue = color("terminal.ansi.text.brightBlue")
  val terminalAnsiTextBrightMagenta = color("terminal.ansi.text.brightMagenta")
  val terminalAnsiTextBrightCyan = color("terminal.ansi.text.brightCyan")
  val terminalAnsiTextBrightWhite = color("terminal.ansi.text.brightWhite")
}

object TextStyleKeys {
  val default = ThemeKey("text.default", TextSpec(FontSpec("SansSerif")))
  val defaultItalic = ThemeKey("text.default.italic", TextSpec(FontSpec("SansSerif", italic = true)))
  val code = ThemeKey("text.code", TextSpec(FontSpec("Monospaced")))
}

/** Turns a font bold or italic. */
data class FontModifier(val bold: Boolean, val italic: Boolean) {
  fun apply(spec: FontSpec): FontSpec = spec.copy(bold = spec.bold || bold, italic = spec.italic || italic)
}

data class TextAttributes(
  val foregroundColor: Color? = null,
  val backgroundColor: Color? = null,
  val fontModifier: FontModifier? = null,
  val isUnderline: Boolean = false,
)

/** The attributes of [key] in [theme]: those the theme was patched with, else the key's own. */
fun textAttrs(theme: Theme, key: TextAttributesKey): TextAttributes =
  if (key.key in theme) theme[key.key] as TextAttributes
  else TextAttributes(
    foregroundColor = key.foreground ?: key.foregroundRaw?.let { theme[it] },
    backgroundColor = key.background ?: key.backgroundRaw?.let { theme[it] },
    fontModifier = if (key.bold || key.italic) FontModifier(key.bold, key.italic) else null,
    isUnderline = key.noriaTextDecoration != null,
  )
