/*
 * Draws the clickable gutter icon for a run configuration and decides, on each click, whether to
 * start a run at once or to open a popup. While the pointer hovers with Alt held, the icon, the
 * tooltip and the tooltip's action id switch to their debug forms. A click looks up the gutter
 * elements for the current entity and picks either the first element or all of them, based on the
 * run chooser flag and the modifier keys. A single action is launched as a saga in the plugin
 * scope, while several elements become a chooser or a group menu. The outcome is written into the
 * shared popup state cell, where null means no popup.
 */
package fleet.frontend.run.api.view

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.noriaCollectIsHoveredAsState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.isAltPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalWindowInfo
import fleet.common.run.api.RunConfigEntity
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.modifiers.clickable
import fleet.compose.theme.components.modifiers.tooltip
import fleet.frontend.editor.components.RunGutterPresentation
import fleet.frontend.run.api.RunOrigin
import fleet.frontend.run.api.runConfigNode
import fleet.frontend.ui.triggers.DebugActionIds
import fleet.frontend.ui.triggers.RunActionId
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import noria.NoriaContext
import noria.StateCell
import noria.remember
import noria.ui.core.markTestSubtree

/**
 * Returns Noria content rather than drawing anything itself; offset is used only to label the test
 * subtree.
 */
internal fun runGutterButton(
  runConfigEntityState: MutableState<RunConfigEntity?>,
  uiPopupElementsState: StateCell<UiPopupElements?>,
  offset: Long,
  presentation: RunGutterPresentation,
  pluginScope: PluginScope,
): NoriaContext.() -> Unit {
  // Delegated read: each access calls getValue, so a click uses the entity held at click time, not
  // the one present when the content was built.
  val runConfigEntity by runConfigEntityState
  return {
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.noriaCollectIsHoveredAsState()
    // Combines the live Alt state with hover, so pressing Alt over the icon switches it to debug
    // without moving the pointer.
    val userIsHoveringWhileHoldingAltOption = LocalWindowInfo.current.keyboardModifiers.isAltPressed && isHovered
    Icon(
      presentation.iconProducer(userIsHoveringWhileHoldingAltOption),
      modifier = Modifier
        .tooltip(
          presentation.tooltipProducer(userIsHoveringWhileHoldingAltOption),
          if (userIsHoveringWhileHoldingAltOption) DebugActionIds.DebugInContext.id
          else RunActionId.RunInContext.id
        )
        .pointerHoverIcon(PointerIcon.Hand)
        .hoverable(interactionSource)
        .markTestSubtree("Gutter: $offset")
        .clickable({
          val elements = findRunGutterElements(runConfigEntity)
          // Without a run chooser, or with Alt/Shift held, the first element is run directly (Alt runs it with debug)
          val clickedPopupElements = when {
            !presentation.hasRunChooser ->
              ClickedPopupElements.Single(elements?.firstOrNull(), withDebug = false)
            // Alt is tested before Shift, so Alt+Shift runs the first element with debug.
            keyboardModifiers.isAltPressed ->
              ClickedPopupElements.Single(elements?.firstOrNull(), withDebug = true)
            keyboardModifiers.isShiftPressed ->
              ClickedPopupElements.Single(elements?.firstOrNull(), withDebug = false)
            else ->
              ClickedPopupElements.All(elements)
          }
          val uiPopupElements = when (clickedPopupElements) {
            is ClickedPopupElements.All ->
              UiPopupElements.RunChooser(clickedPopupElements.elements)
            is ClickedPopupElements.Single ->
              when (val clickedElement = clickedPopupElements.element) {
                // A chooser with no elements, or a null lookup, leaves the popup state null.
                null -> null
                is RunGutterElement.Action -> {
                  pluginScope.saga(clickedElement.runConfigEntity) {
                    // The run starts only when beforeRunConfigNode returns true for that entity;
                    // otherwise the saga ends without running anything.
                    if (clickedElement.beforeRunConfigNode(clickedElement.runConfigEntity))
                    runConfigNode(
                      clickedElement.runConfigEntity,
                      withDebug = clickedPopupElements.withDebug,
                      origin = RunOrigin.GUTTER,
                    )
                  }
                  // The run is already launched, so no popup is published and any open one is
                  // cleared.
                  null
                }
                is RunGutterElement.Group ->
                  if (clickedElement.actions.isEmpty())
                    null
                  else if (clickedElement.actions.size == 1 && clickedElement.reduceWhenPossible) {
                    pluginScope.saga(clickedElement.runConfigEntity) {
                      // The saga is keyed on the group's entity, but the check and the run use the
                      // single action's own entity.
                      if (clickedElement.actions[0].beforeRunConfigNode(clickedElement.actions[0].runConfigEntity))
                      runConfigNode(
                        clickedElement.actions[0].runConfigEntity,
                        withDebug = clickedPopupElements.withDebug,
                        origin = RunOrigin.GUTTER,
                      )
                    }
                    null
                  }
                  else UiPopupElements.GroupMenu(
                    actions = clickedElement.actions,
                    withDebug = clickedPopupElements.withDebug
                  )
              }
          }
          // Overwrites any earlier popup value, so a direct run replaces an open chooser with
          // null.
          uiPopupElementsState.update {
            uiPopupElements
          }
        })
    )
  }
}
