// Stand-in for the host's layout actions (fleet.frontend.ui.layout): closing the dialog in front.
package fleet.frontend.ui.layout

import com.jetbrains.rhizomedb.changeStore
import com.jetbrains.rhizomedb.takeIfExists
import fleet.frontend.actions.windowEntity
import fleet.frontend.layout.shownDialogs
import noria.model.Action
import noria.model.ActionId
import noria.model.ActionPresentation
import noria.model.Propagate

/** Closes the newest dialog of the context's window (an alert closed so answers Cancel). */
val closeDialogAction: Action = Action(ActionId("close-dialog"), ActionPresentation("Close Dialog")) { context ->
  val dialog = shownDialogs().lastOrNull { it.window == context.windowEntity }
  if (dialog == null) Propagate.CONTINUE
  else {
    changeStore { dialog.takeIfExists()?.delete() }
    Propagate.STOP
  }
}
