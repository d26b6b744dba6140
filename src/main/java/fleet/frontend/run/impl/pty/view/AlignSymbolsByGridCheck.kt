/*
 * Reports on each call whether the pty editor metadata map holds the AlignSymbolsByGrid key;
 * SpaceMetricsCell memoizes this result.
 */
package fleet.frontend.run.impl.pty.view

import andel.editor.Editor
import androidx.compose.runtime.State
import fleet.util.openmap.BoundedOpenMap
import noria.NoriaContext
import noria.ui.components.editor.AlignSymbolsByGrid

internal class AlignSymbolsByGridCheck(
  val ptyEditorMeta: State<BoundedOpenMap<Editor, Any>>
) : Function1<NoriaContext, Boolean> {
  override fun invoke(context: NoriaContext): Boolean {
    return ptyEditorMeta.value.contains(AlignSymbolsByGrid)
  }
}
