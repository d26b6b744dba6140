/*
 * Turns URLs in terminal output lines into clickable links and opens them when clicked.
 * produceMarkupForLine runs a cheap substring check first and then the regex, emitting one
 * link-styled range per match. onClick reads the clicked range back out of the same line and
 * passes that text to the window manager.
 */
package fleet.frontend.run.impl.pty

import andel.text.TextLine
import andel.text.TextRange

import fleet.frontend.run.api.pty.PtyMarkupData
import fleet.frontend.run.api.pty.PtyMarkupProcessor

import noria.NoriaContext
import noria.StateCell
import noria.model.Propagate
import noria.model.components.editor.editorScheme
import noria.windowManagement.extensions.openUrl
import noria.windowManagement.extensions.windowManager

class UrlProcessor : PtyMarkupProcessor {

  override fun produceMarkupForLine(line: TextLine): List<PtyMarkupData> {
    if (!canContainUrl(line.asCharSequence())) return emptyList()

    return URL_PATTERN.findAll(line.asCharSequence()).map {
      val range = TextRange(it.range)
      PtyMarkupData(range, editorScheme.alwaysVisibleLink)
    }.toList()
  }

  override suspend fun onClick(popup: StateCell<((NoriaContext) -> Unit)?>, line: TextLine, targetRange: TextRange): Propagate? {
    val url = line.subSequence(targetRange.start, targetRange.end).toString()
    windowManager().openUrl(url)
    // STOP keeps the click from being handled further.
    return Propagate.STOP
  }

  companion object {
    private val URL_PATTERN = Regex("""\b(mailto:|(news|(ht|f)tp(s?))://|((?<![\p{L}0-9_.])(www\.)))[-A-Za-z0-9+$&@#/%?=~_|!:,.;]*[-A-Za-z0-9+$&@#/%=~_|]""")

    // Cheap pre-check before running the regex
    fun canContainUrl(line: CharSequence): Boolean = line.contains("mailto:") || line.contains("://") || line.contains("www.")
  }
}
