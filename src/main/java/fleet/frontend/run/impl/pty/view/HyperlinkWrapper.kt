package fleet.frontend.run.impl.pty.view

import andel.text.TextLine

import fleet.frontend.run.api.pty.PtyMarkupOnClickPopup

import noria.model.Propagate
import noria.model.components.editor.MarkupData
import noria.model.components.editor.TextAttributesKey

/**
 * Wraps existing markup to add a click handler while keeping the wrapped markup's look.
 */
data class HyperlinkWrapper(
  val markupData: MarkupData,
  val onClick: suspend (TextLine, PtyMarkupOnClickPopup) -> Propagate) : MarkupData {
  /**
   * Priority and attributes come from the wrapped markup.
   */
  override val priority: Int = markupData.priority

  override fun attributesKey(): TextAttributesKey =
    markupData.attributesKey()
}
