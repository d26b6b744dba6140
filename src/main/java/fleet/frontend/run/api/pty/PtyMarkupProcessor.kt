/*
 * Lets implementations add markup to PTY output lines and handle clicks on marked ranges, with or
 * without the subscriber entity that owns the output.
 */
package fleet.frontend.run.api.pty

import andel.text.TextLine
import andel.text.TextRange

import fleet.common.run.api.output.PtyOutputSubscriberEntity

import noria.NoriaContext
import noria.StateCell
import noria.model.Propagate

// Each pair of overloads delegates to the other by default; implementations override one of them.
interface PtyMarkupProcessor {
  suspend fun onClick(popup: StateCell<((NoriaContext) -> Unit)?>, line: TextLine, targetRange: TextRange): Propagate? =
    onClick(popup, line, targetRange, null)
  /**
   * An implementation that overrides neither overload of a pair makes both calls recurse into each
   * other without end.
   */
  suspend fun onClick(popup: StateCell<((NoriaContext) -> Unit)?>, line: TextLine, targetRange: TextRange, outputHolderEntity: PtyOutputSubscriberEntity?): Propagate? =
    onClick(popup, line, targetRange)

  fun produceMarkupForLine(line: TextLine): List<PtyMarkupData> =
    produceMarkupForLine(line, null)
  fun produceMarkupForLine(line: TextLine, outputHolderEntity: PtyOutputSubscriberEntity?): List<PtyMarkupData> =
    produceMarkupForLine(line)
}
