/*
 * Lays out one goto-panel task row in a RowScope. The row shows the title with matcher
 * highlighting, an optional subtitle, and a smart-mode icon when the no-modifier state failed for
 * lack of smart mode. Temporary tasks use the italic style. The title uses the secondary colour
 * when the task can't run without modifiers.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.common.run.api.v2.TaskError
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.buildStringWithMatcher
import fleet.compose.theme.keys.TextStyleKeys
import fleet.frontend.icons.IconKeys
import fleet.frontend.run.api.v2.internal.RunTaskState
import fleet.frontend.ui.gotoPanel.GotoMatcher

internal class TaskStateContentRow(
  private val task: GotoRunListItem.Task,
  private val runnableWithoutModifiers: Boolean,
  private val colors: ItemCellColors,
  private val matcher: GotoMatcher,
  private val stateWithoutModifiers: RunTaskState?,
) : Function1<RowScope, Unit> {
  override fun invoke(rowScope: RowScope) {
    with(rowScope) {
      // The title's style and colour are chosen here and passed to buildStringWithMatcher together
      // with the matcher built from the GotoMatcher.
      UiText(buildStringWithMatcher(
        task.presentation.title,
        matcher.toMatcher(),
        if(task.presentation.temporary) {
            TextStyleKeys.defaultItalic
        } else TextStyleKeys.default,
        if(runnableWithoutModifiers) colors.text
        else colors.secondaryText
      ), style = TextStyleKeys.default)

      if (task.presentation.subtitle != null) {
        // Additional space to separate subtitle.
        Spacer(Modifier.width(4.dp))
        // requireNotNull re-reads the subtitle property, which the null check above has already
        // guarded.
        UiText(
          text = requireNotNull(task.presentation.subtitle),
          color = colors.secondaryText,
          style = if (task.presentation.temporary) TextStyleKeys.defaultItalic else TextStyleKeys.default
        )
      }

      // The icon appears only for an Error whose reason is SmartModeRequired. A null state, a
      // Succeed state or any other error reason shows nothing.
      val isSmartModeRequired = stateWithoutModifiers is RunTaskState.Error && stateWithoutModifiers.reason == TaskError.SmartModeRequired
      if (isSmartModeRequired) {
        // Additional space to separate the icon.
        Spacer(Modifier.width(4.dp))
        Icon(
          IconKeys.smartMode,
          tint = mapOf("icon" to colors.secondaryText)
        )
      }
    }
  }
}
