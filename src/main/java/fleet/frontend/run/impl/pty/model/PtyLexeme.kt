/*
 * Describes how one run of terminal text is styled (foreground and background colors plus style
 * options) and turns that into an editor text attribute key on first use. Inverse swaps the two
 * colors first. Indexed colors choose themed palette keys, RGB colors become explicit colors, and
 * the themed contrast check is kept only when neither color is explicit.
 */
package fleet.frontend.run.impl.pty.model

import androidx.compose.ui.graphics.Color
import fleet.api.exec.PtyColor
import fleet.common.run.impl.TextStyleOptions
import fleet.compose.foundation.text.NoriaTextDecoration
import noria.model.components.editor.ContrastCheck
import noria.model.components.editor.TextAttributesKey
import noria.model.components.editor.editorScheme

data class PtyLexeme internal constructor(
  val fgPtyColor: PtyColor,
  val bgPtyColor: PtyColor,
  val options: TextStyleOptions,
  ) {
  private constructor(
    fgColorIndex: Int,
    bgColorIndex: Int,
    options: TextStyleOptions
  ) : this(PtyColor.Indexed(fgColorIndex), PtyColor.Indexed(bgColorIndex), options)

  companion object {
    val DEFAULT = PtyLexeme(
      fgColorIndex = 0,
      bgColorIndex = 15,
      options = TextStyleOptions(0)
    )
  }

  /**
   * Computed once per lexeme; require throws IllegalArgumentException if either effective palette
   * index is above 15.
   */
  internal val attributeKey: TextAttributesKey by lazy {
    val fgColorWithInversionApplied =
      if (options.inverse) bgPtyColor else fgPtyColor
    val bgColorWithInversionApplied =
      if (options.inverse) fgPtyColor else bgPtyColor
    // An RGB color maps to -1 here, which passes the require check and is clamped to key 0 below,
    // so RGB colors still get a fallback key.
    val fgIndex =
      if (fgColorWithInversionApplied is PtyColor.Indexed) fgColorWithInversionApplied.index else -1
    val bgIndex =
      if (bgColorWithInversionApplied is PtyColor.Indexed) bgColorWithInversionApplied.index else -1
    // only the 16 basic palette colors have theme keys
    require(fgIndex <= 15 && bgIndex <= 15)
    val fgKey = ptyColorTexts[fgIndex.coerceIn(0, 15)]
    val bgKey = ptyColorFills[bgIndex.coerceIn(0, 15)]
    // Only RGB colors yield an explicit color; for indexed colors this is null and the theme key
    // decides.
    val fgColor = (fgColorWithInversionApplied as? PtyColor.RGB)?.toNoriaColor()
    val bgColor = (bgColorWithInversionApplied as? PtyColor.RGB)?.toNoriaColor()
    val decoration =
      if (options.underline) {
        // The underline uses the explicit foreground color, or Unspecified when the foreground
        // comes from the theme.
        NoriaTextDecoration(fgColor ?: Color.Unspecified, NoriaTextDecoration.Style.SOLID)
      }
      else {
        null
      }
    editorScheme.text.copy(
      foregroundRaw = fgKey,
      foreground = fgColor,
      backgroundRaw = bgKey,
      background = bgColor,
      bold = options.bold,
      italic = options.italic,
      contrastCheck = if (fgColor == null && bgColor == null) {
        // Added only when both colors come from theme keys.
        ContrastCheck(ptyColorTexts[15], ptyColorTexts[0])
      }
      else {
        null
      },
      noriaTextDecoration = decoration
    )
  }
}
