/*
 * Highlights Gradle build failure headers in PTY output by giving the matched text a red effect
 * color. Clicks on them are not handled and are passed on.
 */
package fleet.frontend.run.impl.pty

import andel.text.TextLine
import andel.text.TextRange

import fleet.compose.theme.keys.ThemeKeys
import fleet.frontend.run.api.pty.PtyMarkupData
import fleet.frontend.run.api.pty.PtyMarkupProcessor

import noria.NoriaContext
import noria.StateCell
import noria.model.Propagate
import noria.model.components.editor.editorScheme

internal class GradleBuildErrorMarkupProcessor : PtyMarkupProcessor {
  override fun produceMarkupForLine(line: TextLine): List<PtyMarkupData> {
    // find takes only the first match, so a line gets at most one span. The span covers just the
    // header, e.g. "* What went wrong:", not the rest of the line.
    return FUNCTION_PATTERN.find(line.asCharSequence())?.let {
      listOf(
        PtyMarkupData(TextRange(it.range), ERROR_TEXT),
      )
    } ?: emptyList()
  }

  override suspend fun onClick(popup: StateCell<(NoriaContext.() -> Unit)?>, line: TextLine, targetRange: TextRange): Propagate {
    return Propagate.CONTINUE
  }

  companion object {
    private val FUNCTION_PATTERN = """\* (What went wrong|Try|Exception is):""".toRegex()

    private val ERROR_TEXT =
      editorScheme.text.copy(effectColor = ThemeKeys.terminalAnsiTextRed)
  }
}
