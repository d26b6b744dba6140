/*
 * Runs the run configuration of a clicked gutter popup action, but only if the action's pre-run
 * hook allows it.
 */
package fleet.frontend.run.api.view

import fleet.frontend.run.api.RunOrigin
import fleet.frontend.run.api.runConfigNode

internal suspend fun runClickedPopupElement(
    clickedPopupElements: ClickedPopupElements,
    popupElement: RunGutterElement
): Boolean {
    val action = popupElement as RunGutterElement.Action
    // If the hook returns false, nothing runs and false is returned.
    if (!action.beforeRunConfigNode(action.runConfigEntity)) return false
    return runConfigNode(
        node = action.runConfigEntity,
        withDebug = (clickedPopupElements as ClickedPopupElements.Single).withDebug,
        origin = RunOrigin.GUTTER
    )
}
