package fleet.frontend.run.api.pty

import andel.text.TextRange

import noria.model.components.editor.MarkupData
import noria.model.components.editor.TextAttributesKey

/**
 * Markup a [PtyMarkupProcessor] puts on a line of output: [textRange] is relative to the start of
 * the line.
 */
data class PtyMarkupData(
  val textRange: TextRange,
  val attributes: TextAttributesKey,
  override val priority: Int = 0,
) : MarkupData {
  override fun attributesKey(): TextAttributesKey = attributes
}
