package fleet.frontend.run.api.view

import noria.ClosureContext

// The popup counts as shown while there are elements to display.
object PopupShownLens : (ClosureContext, UiPopupElements?) -> Boolean {
    /**
     * Matches ShownPopupElements: any non-null elements count as shown.
     */
    override fun invoke(ctx: ClosureContext, popupElements: UiPopupElements?): Boolean = popupElements != null
}
