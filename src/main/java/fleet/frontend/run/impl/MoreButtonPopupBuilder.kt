package fleet.frontend.run.impl

import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.dimmedGhostButtonStyle
import fleet.frontend.icons.IconKeys

import noria.NoriaContext
import noria.StateCell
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
