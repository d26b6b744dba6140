/*
 * Contract for a PTY display: updateMeta folds each command into the metadata and returns the new
 * value, and ptyView draws the output state from the given state holders.
 */
package fleet.frontend.run.impl.pty

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import fleet.common.run.api.PtyCommand
import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.frontend.run.impl.pty.model.PtyOutputState
import fleet.util.UID
import noria.NoriaContext
import noria.StateCell

internal interface PtyRenderer<Meta> {
  fun updateMeta(initialMeta: Meta, command: PtyCommand): Meta

  @Composable
  fun NoriaContext.ptyView(
    viewId: String,
    ptyOutput: UID,
    outputHolder: PtyOutputSubscriberEntity,
    dataState: State<PtyOutputState>,
    selectorState: StateCell<*>,
  )
}
