package fleet.frontend.run.impl.pty.view

import andel.intervals.Intervals
import andel.text.TextLine

import fleet.frontend.run.api.pty.PtyMarkupOnClickPopup
import fleet.kernel.plugins.PluginScope

import kotlinx.coroutines.launch

import noria.NoriaContext
import noria.StateCell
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

/**
 * Runs, in [pluginScope], the click of the link at [offset] of these markup intervals (the one of
 * highest priority); [line] is the line holding [offset], [popup] what the click may show.
 */
fun Intervals<Long, MarkupData>.onClick(popup: StateCell<(NoriaContext.() -> Unit)?>, offset: Long, line: TextLine, pluginScope: PluginScope) {
  val link = query(offset, offset).filter { offset < it.to }.map { it.data }.filterIsInstance<HyperlinkWrapper>().maxByOrNull { it.priority } ?: return
  pluginScope.launch { link.onClick(line, PtyMarkupOnClickPopup(popup)) }
}
