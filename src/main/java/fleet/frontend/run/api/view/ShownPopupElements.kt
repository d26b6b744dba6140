/*
 * Keeps the popup elements when the popup is shown and returns null when it is hidden.
 */
package fleet.frontend.run.api.view

object ShownPopupElements : Function2<UiPopupElements?, Boolean, UiPopupElements?> {
    override fun invoke(uiPopupElements: UiPopupElements?, newShown: Boolean): UiPopupElements? = if (newShown) {
        uiPopupElements
    } else {
        null
    }
}
