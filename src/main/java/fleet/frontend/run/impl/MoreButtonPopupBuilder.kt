package fleet.frontend.run.impl

import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.Menu
import fleet.compose.theme.components.MenuItem
import fleet.compose.theme.components.dimmedGhostButtonStyle
import fleet.frontend.icons.IconKeys

import noria.NoriaContext
import noria.StateCell
import noria.model.Action
import noria.model.performAction
import noria.ui.core.ActionContextCollector
import noria.ui.components.PopupPosition
import noria.ui.components.iconPopupButton

private class MoreButtonPopupBuilder(private val popupShownState: StateCell<Boolean>, private val builder: NoriaContext.() -> Unit): (NoriaContext) -> Unit {
  override fun invoke(context: NoriaContext) {
    // The popup opens 16 dp below its anchor. popupShownState is the caller's cell, so whether the
    // popup is shown lives outside this builder.
    context.iconPopupButton(IconKeys.moreHorizontal,
                            popupPosition = PopupPosition(offset = DpOffset(x = 0.dp, y = 16.dp)),
                            style = context.dimmedGhostButtonStyle(),
                            popupShownState = popupShownState) {
      builder()
    }
  }
}

/** A "⋯" button that shows [builder] in its popup while [popupShownState] holds true. */
fun NoriaContext.makeDotPopup(popupShownState: StateCell<Boolean>, builder: NoriaContext.() -> Unit) {
  MoreButtonPopupBuilder(popupShownState, builder)(this)
}

/**
 * The menu of a "⋯" popup: [contextActions], performed in the context [actionContextCollector]
 * collects. [selectFirstItem]: the popup was opened from the keyboard, so the cursor starts on the
 * first item (the stand-in menu has no cursor).
 */
fun NoriaContext.dotsPopup(selectFirstItem: Boolean, contextActions: List<Action>, actionContextCollector: ActionContextCollector) {
  Menu(contextActions.map { action ->
    MenuItem(action.actionPresentation.name) {
      actionContextCollector.collectActionContext().performAction(action)
    }
  })
}
