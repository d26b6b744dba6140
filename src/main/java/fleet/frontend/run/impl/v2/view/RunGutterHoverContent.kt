/*
 * Draws the run gutter icon with a tooltip and click handler that both follow the keyboard
 * modifiers held while the pointer is over it. Hover state comes from an interaction source that
 * is remembered across recompositions and attached to the icon, so modifiers are only checked
 * while the icon is hovered. When exactly one pressed modifier has a renderer, that renderer
 * switches the icon, tooltip and shortcut; otherwise the defaults apply. The shared mutable states
 * are passed unchanged to RunGutterClickHandler.
 */
package fleet.frontend.run.impl.v2.view

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.noriaCollectIsHoveredAsState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalWindowInfo
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.modifiers.clickable
import fleet.compose.theme.components.modifiers.tooltip
import fleet.frontend.editor.components.RunGutterWidget
import fleet.frontend.icons.IconKeys
import fleet.frontend.run.api.v2.internal.GutterModifierRenderer
import fleet.frontend.run.api.v2.internal.GutterTask
import fleet.frontend.run.impl.v2.provider.runJsonProviderId
import fleet.frontend.ui.triggers.RunActionId
import fleet.kernel.plugins.PluginScope
import fleet.protocol.run.v2.TaskModifierKind
import noria.NoriaContext
import noria.StateCell
import noria.remember

internal class RunGutterHoverContent(
    private val modifierRenderers: Map<TaskModifierKind, GutterModifierRenderer>,
    private val tasksState: MutableState<List<GutterTask>?>,
    private val gutterWidget: RunGutterWidget,
    private val startTaskCollectionState: MutableState<Boolean>,
    private val delayedLaunchSingleTaskForModifiersState: MutableState<Set<TaskModifierKind>?>,
    private val pluginScope: PluginScope,
    private val showPopupForModifiersState: StateCell<Set<TaskModifierKind>?>,
) : (NoriaContext) -> Unit {
  override fun invoke(context: NoriaContext) {
    with(context) {
      val hoverInteractionSource = remember { MutableInteractionSource() }
      val isHovered by hoverInteractionSource.noriaCollectIsHoveredAsState(this)

      // while hovered, pick the renderer whose keyboard modifier is the only one pressed
      val (activeSingleModifier: TaskModifierKind?, activeSingleRenderer: GutterModifierRenderer?) =
          if (isHovered) {
            // If no renderer matches, or several do (for example, two modifiers that both have
            // renderers are held together), singleOrNull yields null and both values fall back to
            // null, which gives the default icon, tooltip and trigger.
            modifierRenderers.entries.filter { (_, renderer) ->
              renderer.keyboardModifier?.let { (kind, _) ->
                LocalWindowInfo.current.keyboardModifiers.isPressed(kind)
              } ?: false
            }.singleOrNull()?.toPair() ?: Pair(null, null)
          }
          else Pair(null, null)

      val trigger = activeSingleRenderer?.shortcut ?: RunActionId.RunInContext.id
      // The title comes from the sole task's variant for the active modifier, keyed by an empty
      // set when none is active. With zero or several tasks, or no matching variant, the widget's
      // execution data title is used instead.
      val gutterTooltipTitle: String = (tasksState.value?.singleOrNull()?.task?.get(setOfNotNull(activeSingleModifier))?.presentation?.title
                                        ?: gutterWidget.executionData?.title).orEmpty()
      val gutterTooltip: String = activeSingleRenderer?.tooltipBuilder?.invoke(gutterTooltipTitle) ?: "Run '$gutterTooltipTitle'"
      val tooltipModifier = Modifier
          .tooltip(gutterTooltip, trigger)
          .pointerHoverIcon(PointerIcon.Hand)
          .hoverable(hoverInteractionSource)

      // launchOnClick is true only when the widget's execution data has runJsonProviderId as its
      // provider; null execution data gives false.
      Icon(
        iconKey = activeSingleRenderer?.keyboardModifier?.second ?: IconKeys.runGutter,
        // The handler holds the states, so the click sees current values rather than those captured
        // at composition.
        modifier = tooltipModifier.clickable(RunGutterClickHandler(startTaskCollectionState, modifierRenderers, tasksState,
          delayedLaunchSingleTaskForModifiersState, pluginScope, showPopupForModifiersState,
          launchOnClick = gutterWidget.executionData?.providerId == runJsonProviderId))
      )
    }
  }
}
