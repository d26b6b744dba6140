package fleet.frontend.run.impl.pty

import andel.text.TextLine
import fleet.frontend.run.api.pty.PtyMarkupData
import fleet.frontend.run.api.pty.PtyMarkupOnClickPopup
import noria.model.Propagate

/**
 * A clickable markup: its data plus a suspend handler given the clicked line and popup.
 */
data class PtyMarkup(
  val data: PtyMarkupData,
  val onClick: suspend (TextLine, PtyMarkupOnClickPopup) -> Propagate,
)
