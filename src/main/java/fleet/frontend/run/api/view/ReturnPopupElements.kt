/*
 * Builds an updater that ignores its input and always returns the captured popup elements.
 */
package fleet.frontend.run.api.view

fun ReturnPopupElements(uiPopupElements: UiPopupElements): (UiPopupElements) -> UiPopupElements {
    return { _ ->
        uiPopupElements
    }
}
