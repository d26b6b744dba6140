package fleet.frontend.run.impl.v2.view

import androidx.compose.runtime.MutableState
import fleet.frontend.run.api.v2.internal.GutterModifierRenderer
import fleet.frontend.run.api.v2.internal.GutterTask
import fleet.protocol.run.v2.TaskModifierKind
import noria.NoriaContext
import noria.StateCell
import noria.impl.RTenterScope
import noria.impl.RTexitScope

private class RunGutterPopupContent(
  val tasksState: MutableState<List<GutterTask>?>,
  val modifierRenderers: Map<TaskModifierKind, GutterModifierRenderer>,
  val showPopupForModifiersState: StateCell<Set<TaskModifierKind>?>) : Function1<NoriaContext, Unit> {

  override fun invoke(closeablePopup: NoriaContext): Unit {
    // RunGutterPopup is emitted inside this scope, so RTenterScope and RTexitScope must stay
    // paired around it.
    closeablePopup.RTenterScope(547)
    closeablePopup.RunGutterPopup(
      tasksState,
      modifierRenderers,
      showPopupForModifiersState,
    )
    closeablePopup.RTexitScope()
  }
}
