// Stand-in for the host's text specs (fleet.compose.theme.text): fonts as plain values; a character of
// a font is taken to be 0.6 of its size wide (a monospaced advance), which is all the stand-in measures.
package fleet.compose.theme.text

import androidx.compose.ui.unit.Dp
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.theme
import noria.NoriaContext
import noria.ui.components.editor.CharacterMetrics

object TextMatching {
  /** What the user typed to filter a list or settings by. */
  class Matcher(pattern: String)
}

data class FontSpec(val family: String, val size: Float = 13f, val bold: Boolean = false, val italic: Boolean = false)

data class TextSpec(val fontSpec: FontSpec, val lineHeight: Float = 1.2f, val fontFeatures: List<String> = emptyList())

internal fun charWidth(spec: TextSpec): Dp = Dp(spec.fontSpec.size * 0.6f)

private fun codeCharMetrics(): CharacterMetrics =
  theme.textSpec(TextStyleKeys.code).let { CharacterMetrics(charWidth(it), Dp(it.fontSpec.size * it.lineHeight)) }

fun NoriaContext.gridAlignedEditorCharacterMetrics(char: Char): CharacterMetrics = codeCharMetrics()

fun NoriaContext.paragraphEditorCharacterMetrics(char: Char): CharacterMetrics = codeCharMetrics()
