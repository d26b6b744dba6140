/*
 * Picks the character metrics of a space for the pty editor. When the editor metadata holds
 * AlignSymbolsByGrid, it uses grid-aligned metrics, and otherwise paragraph metrics. The metadata
 * check is memoized against the metadata state object, and each branch measures inside its own
 * separate scope.
 */
package fleet.frontend.run.impl.pty.view

import andel.editor.Editor
import androidx.compose.runtime.State
import fleet.compose.theme.text.gridAlignedEditorCharacterMetrics
import fleet.compose.theme.text.paragraphEditorCharacterMetrics
import fleet.util.openmap.BoundedOpenMap
import noria.NoriaContext
import noria.impl.RTclosure
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.memo
import noria.ui.components.editor.CharacterMetrics

internal class SpaceMetricsCell(
  val ptyEditorMeta: State<BoundedOpenMap<Editor, Any>>
) : Function1<NoriaContext, CharacterMetrics> {
  override fun invoke(context: NoriaContext): CharacterMetrics {
    context.RTenterScope(207)
    val alignSymbolsByGrid = context.memo(RTclosure(
      arrayOf<Any?>(ptyEditorMeta),
      AlignSymbolsByGridCheck(ptyEditorMeta),
    ))
    context.RTexitScope()
    // Both branches measure the same ' ' character; only the source of the metrics differs.
    return if (alignSymbolsByGrid) {
      context.RTenterScope(208)
      val metrics = context.gridAlignedEditorCharacterMetrics(' ')
      context.RTexitScope()
      metrics
    }
    else {
      context.RTenterScope(209)
      val metrics = context.paragraphEditorCharacterMetrics(' ')
      context.RTexitScope()
      metrics
    }
  }
}
