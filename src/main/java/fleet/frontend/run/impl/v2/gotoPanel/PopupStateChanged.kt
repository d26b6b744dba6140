/*
 * Clears the select-first flag only when called with the popup hidden and firstTime false; every
 * other combination leaves the flag unchanged.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import androidx.compose.runtime.MutableState

internal class PopupStateChanged(
  private val selectFirstItemState: MutableState<Boolean>,
) : Function2<Boolean, Boolean, Unit> {
  override fun invoke(popupShown: Boolean, firstTime: Boolean) {
    if (!popupShown && !firstTime) {
      selectFirstItemState.value = false
    }
  }
}
