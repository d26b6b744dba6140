/*
 * Renders a task row's dots popup. On invoke with a NoriaContext, it calls dotsPopup with the
 * current select-first flag, the context actions and the action-context collector.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import androidx.compose.runtime.MutableState

import fleet.frontend.run.impl.dotsPopup

import noria.NoriaContext
import noria.model.Action
import noria.ui.core.ActionContextCollector

internal class DotsPopupContent(
  private val contextActions: List<Action>,
  private val actionContextCollector: ActionContextCollector,
  private val selectFirstItemState: MutableState<Boolean>,
) : Function1<NoriaContext, Unit> {
  override fun invoke(nc: NoriaContext) {
    with(nc) {
      // The flag's value is read on each call rather than at construction, so later writes to the
      // state reach the next render.
      dotsPopup(
        selectFirstItemState.value,
        contextActions,
        actionContextCollector,
      )
    }
  }
}

/** The items of the dots popup of a task row: its [contextActions]. */
internal typealias TaskStateContentPopupItems = DotsPopupContent
