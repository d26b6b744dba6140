/*
 * Renders PTY output by passing everything to ptyOutputView, adding render parameters fixed at
 * construction that default to PtyOutputRenderParams.DEFAULT. Its meta type is Unit, so it keeps
 * no state per command.
 */
package fleet.frontend.run.impl.pty

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import fleet.common.run.api.PtyCommand
import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.frontend.run.impl.pty.model.PtyOutputState
import fleet.frontend.run.impl.pty.view.PtyOutputRenderParams
import fleet.frontend.run.impl.pty.view.ptyOutputView
import fleet.util.UID

import noria.NoriaContext
import noria.StateCell

internal class FleetPtyRenderer(
  private val renderParams: PtyOutputRenderParams = PtyOutputRenderParams.DEFAULT,
) : PtyRenderer<Unit> {
  // This renderer keeps no meta: a command leaves it as it is.
  override fun updateMeta(initialMeta: Unit, command: PtyCommand): Unit = initialMeta

  @Composable
  override fun NoriaContext.ptyView(
    viewId: String,
    ptyOutput: UID,
    outputHolder: PtyOutputSubscriberEntity,
    dataState: State<PtyOutputState>,
    selectorState: StateCell<*>,
  ) {
    // The five view inputs pass through unchanged; only renderParams comes from this renderer.
    ptyOutputView(viewId, ptyOutput, outputHolder, dataState, selectorState, renderParams)
  }
}
