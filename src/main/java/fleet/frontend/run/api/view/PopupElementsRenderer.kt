/*
 * Builds a Noria render closure that reads the popup state and draws either a run chooser or a
 * menu of run actions. Because the state cell is read inside the closure, each render uses its
 * current value, and a null value draws nothing. Each group-menu action becomes a menu item that
 * carries the group's debug flag.
 */
package fleet.frontend.run.api.view

import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import fleet.compose.theme.components.Menu
import fleet.compose.theme.getDefaultPopupModifier
import noria.NoriaContext
import noria.StateCell
import noria.ui.withModifier

fun PopupElementsRenderer(uiPopupElementsState: StateCell<UiPopupElements?>): NoriaContext.() -> Unit {
    return {
        val uiPopupElements: UiPopupElements? = uiPopupElementsState.read()
        uiPopupElements?.let { uiPopupElementsNonNullable: UiPopupElements ->
            when (uiPopupElementsNonNullable) {
                is UiPopupElements.RunChooser -> {
                    // The chooser gets the default popup styling and shows the default pointer
                    // icon on hover.
                    withModifier(
                        getDefaultPopupModifier().pointerHoverIcon(PointerIcon.Default)
                    ) {
                        runChooser(elements = uiPopupElementsNonNullable.elements)
                    }
                }
                is UiPopupElements.GroupMenu -> {
                    // The debug flag comes from the group, so every item is named and run in the
                    // same mode.
                    Menu(
                        items = uiPopupElementsNonNullable.actions.map { action ->
                            runMenuItemAction(
                                action.runConfigEntity,
                                uiPopupElementsNonNullable.withDebug,
                                action.nameProvider(uiPopupElementsNonNullable.withDebug),
                                action.enabled,
                                null,
                                null,
                                action.beforeRunConfigNode
                            )
                        }
                    )
                }
            }
        }
    }
}
