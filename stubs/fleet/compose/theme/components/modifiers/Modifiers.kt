// Stand-in for the host's click and tooltip modifiers (fleet.compose.theme.components.modifiers): a
// click handler makes the node it is put on clickable; a tooltip is recorded inside that node.
package fleet.compose.theme.components.modifiers

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.input.pointer.heldKeyboardModifiers
import noria.NoriaContext
import noria.model.ActionContext
import noria.ui.events.HandlerScope

class ClickHandlerScope(actionContext: ActionContext, val keyboardModifiers: PointerKeyboardModifiers) :
  HandlerScope(actionContext)

fun Modifier.clickable(onClick: ClickHandlerScope.(PointerInputChange) -> Unit): Modifier {
  val context = NoriaContext.current()
  val click: () -> Unit = {
    ClickHandlerScope(context.requireActionContext(), heldKeyboardModifiers).onClick(PointerInputChange())
  }
  return then("click", click)
}

/** [shortcut] is the action or trigger whose shortcut the tooltip would name. */
fun Modifier.tooltip(text: String, shortcut: Any? = null): Modifier = then("tooltip", text)
