package fleet.frontend.run.impl.v2.gotoPanel

import fleet.common.run.api.v2.TaskPresentation
import fleet.frontend.run.api.v2.internal.RunTaskState
import fleet.frontend.run.api.v2.internal.RunTasksResult
import fleet.frontend.run.api.v2.internal.TaskModifiersToStateMap
import fleet.kernel.plugins.PluginScope
import noria.model.Action
import noria.model.ActionPresentation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.entity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.isActive
import fleet.common.fs.isSingleFile
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.isNotStarted
import fleet.common.run.api.v2.LaunchStepEntity
import fleet.common.run.api.v2.TaskError
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.compose.foundation.nonFocusable
import fleet.compose.theme.theme
import fleet.compose.theme.ThemeKey
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.buildStringWithMatcher
import fleet.compose.theme.components.defaultIconSize
import fleet.compose.theme.components.modifiers.tooltip
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.frontend.LocalPluginScope
import fleet.frontend.run.api.runStatusIcon
import fleet.frontend.run.api.v2.icon
import fleet.frontend.run.api.v2.internal.RunButton
import fleet.frontend.run.api.v2.internal.presentableName
import fleet.frontend.run.api.v2.internal.TaskModifierRunnerEntity
import fleet.frontend.run.impl.ContextMenuAction
import fleet.frontend.run.impl.DefaultGotoRunItemHeightKey
import fleet.frontend.run.impl.RunGotoActionIds
import fleet.frontend.settings.queryFrontendSettings
import fleet.frontend.ui.gotoPanel.GotoMatcher
import fleet.frontend.ui.gotoPanel.gotoPanelListCell
import fleet.frontend.ui.icons.statusIcon
import fleet.util.enumSetOf
import kotlinx.serialization.builtins.serializer
import noria.NoriaContext
import noria.observe
import noria.state
import noria.model.buildAction
import noria.model.CommonTrigger
import noria.ui.withModifier
import noria.ui.components.triggerToChord
import noria.ui.components.list.ListItem
import noria.ui.components.list.ListItemOpts
import noria.ui.core.contextActions
import noria.ui.core.overrideContextActions

/**
 * Task and ActionEntry are turned into list rows by the listItem extensions below. Separator and
 * Header carry no data, and ShowMore carries only a click handler.
 */
sealed interface GotoRunListItem {
  data object Separator : GotoRunListItem

  data object Header : GotoRunListItem

  /**
   * presentation and dotActions default to values taken from the entry with no explicit modifiers.
   * A caller that passes only state, statesRef and pluginScope gets the title, the icon and the
   * "Edit a Copy" action, all computed once when the Task is built.
   */
  data class Task(
    val state: TaskModifiersToStateMap,
    // State from which the `state` was taken. Needed to invoke actions.
    val statesRef: RunTasksResult<*>,
    val pluginScope: PluginScope,
    val presentation: TaskPresentation = state.presentation,
    val dotActions: List<Action> = state.noExplicitModifiersValue.defaultDotActions(pluginScope, statesRef)
  ) : GotoRunListItem {
    /**
     * The icon palette, the title colour, the runnable check and the choice of buttons all read
     * this entry. The full modifier map is still what goes to the Run button and the modifier
     * renderers.
     */
    val stateWithoutModifiers: RunTaskState
      get() = state.noExplicitModifiersValue
  }

  data class ActionEntry(
    val presentation: ActionPresentation,
    val action: Action,
    val beforePerform: () -> Unit = {}
  ) : GotoRunListItem {
    // beforePerform is not part of equality
    override fun equals(other: Any?): Boolean {
      // The identity check comes first. The class comparison then rules out null and other
      // classes, so the cast below cannot fail.
      if (this === other) return true
      if (javaClass != other?.javaClass) return false
      other as ActionEntry
      if (presentation != other.presentation) return false
      if (action != other.action) return false
      return true
    }

    // The hash uses the same two fields as equals, so equal entries always give equal hashes.
    override fun hashCode(): Int {
      var result = presentation.hashCode()
      result = 31 * result + action.hashCode()
      return result
    }
  }

  /**
   * ShowMore is a plain class, so equality is by identity. Two instances with the same callback
   * are different items.
   */
  class ShowMore(val onClick: () -> Unit) : GotoRunListItem
}

/**
 * This is a boolean setting that is off by default and allowed only in the local location. When it
 * is on, TaskItem adds a tooltip explaining why a task that did not succeed cannot run.
 */
private val gotoRunDebugViewSettingsKey: SettingsKey<Boolean> =
  SettingsKey("run.v2.debug", false, Boolean.serializer(), false, availability = enumSetOf(SettingsLocation.LOCAL))

/**
 * The result becomes Task.dotActions, which serves both as the cursor item's context actions and
 * as the menu behind the context button. For example, with one single-file root and one directory
 * root, `none` is false and the one action is returned; with no roots at all, `none` is true and
 * the list is empty.
 */
fun RunTaskState.defaultDotActions(pluginScope: PluginScope, statesRef: RunTasksResult<*>): List<Action> {
  // no actions when every shared project root is a single file
  if (SharedProjectRootEntity.all().none { !it.isSingleFile }) return emptyList()
  return listOf(
    buildAction(RunGotoActionIds.EditRunConfigCopy.id, "Edit a Copy\u2026") {
      // The callback captures this state, statesRef and pluginScope as they were when the action
      // was built.
      callback { editRunConfigCopy(this@defaultDotActions, statesRef, pluginScope) }
    }
  )
}

/**
 * The Task itself is passed as the first two ListItem arguments, so its data-class equality
 * applies to both. ActionEntry.listItem instead passes the action identifier first.
 */
internal fun GotoRunListItem.Task.listItem(matcher: GotoMatcher): ListItem<GotoRunListItem> =
  ListItem(
    this,
    this,
    DefaultGotoRunItemHeightKey,
    true,
    stateWithoutModifiers.presentation.title,
  ) { opts -> TaskItem(opts, this@listItem, matcher) }

@Composable
internal fun NoriaContext.TaskItem(
  opts: ListItemOpts,
  task: GotoRunListItem.Task,
  matcher: GotoMatcher,
  modifier: Modifier = Modifier,
) {
  // These are the same actions that later fill the context-menu button in TaskStateContent.
  val contextActions = task.dotActions

  val state = task.state.noExplicitModifiersValue

  gotoPanelListCell(
    opts,
    // context actions are attached only to the item under the cursor
    if (contextActions.isNotEmpty() && opts.isCursor) {
      modifier.contextActions(contextActions)
    } else modifier,
  ) { colors ->
    val icon = task.presentation.icon()
    if (icon != null) {
      // Only a Succeed task keeps the cell palette. Every other state draws the icon in the
      // tertiary text colour, which matches the dimmed title.
      val palette = if (task.stateWithoutModifiers is RunTaskState.Succeed) colors.palette else mapOf("icon" to theme[ThemeKeys.textTertiary])
      // Only the first launch step found for the task id is used. With none, currentStatus is null
      // and null is passed as the status icon.
      val currentLaunch = LaunchStepEntity.entities(task.stateWithoutModifiers.id).firstOrNull()
      // a launch that has not started yet is shown as running
      val currentStatus = currentLaunch?.status?.let { if (it.isNotStarted) RunNodeStatus.Running else it }
      statusIcon(icon, currentStatus?.runStatusIcon(), palette = palette)
    }
    else Spacer(modifier = Modifier.width(defaultIconSize.width))
    Spacer(Modifier.width(4.dp))

    // The tooltip needs both a non-Succeed state and the setting to be on. The branches below
    // expect DependencyFailed, Error and ReqsNotSatisfied as the only non-Succeed states; any
    // other state reaches error() and throws.
    val showDebug = state !is RunTaskState.Succeed && queryFrontendSettings(gotoRunDebugViewSettingsKey)
    // This shadows the modifier parameter, which was already applied to the cell. The new value
    // only carries the optional tooltip into TaskStateContent.
    val modifier: Modifier = when {
      showDebug -> Modifier.tooltip(when (state) {
        is RunTaskState.DependencyFailed -> "Dep ${state.depId} failed"
        is RunTaskState.Error -> state.reason.presentableName()
        is RunTaskState.ReqsNotSatisfied -> "Requirements not satisfied: ${state.reqs}"
        else -> error("Unreachable")
      })
      else -> Modifier
    }

    TaskStateContent(
      opts,
      task,
      matcher,
      contextActions,
      colors,
      modifier = modifier
    )
  }
}

@Composable
private fun NoriaContext.TaskStateContent(
  opts: ListItemOpts,
  task: GotoRunListItem.Task,
  matcher: GotoMatcher,
  actions: List<Action>,
  colors: ItemCellColors,
  modifier: Modifier = Modifier,
) {
  val stateWithoutModifiers = task.stateWithoutModifiers
  // A task counts as runnable only when its state without modifiers is Succeed. This picks the
  // title colour below.
  val runnableWithoutModifiers = stateWithoutModifiers is RunTaskState.Succeed

  Row(
    modifier = modifier.fillMaxSize(),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.SpaceBetween,
  ) {
    // weight(1f) gives the title all the remaining width, so the buttons sit at the row's right
    // end.
    Row(
      modifier = Modifier.weight(1f),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // tasks that cannot run as they are get a dimmed title
      val textColor = if (runnableWithoutModifiers) colors.text else theme[ThemeKeys.textTertiary]
      UiText(
        buildStringWithMatcher(stateWithoutModifiers.presentation.title, textAttrs = textColor, matches = matcher.toMatcher()),
        style = TextStyleKeys.default,
      )
    }
    // Kept per item as local state. The Open action sets it to true and it is handed to
    // ContextActionsButton. While it is true, the buttons keep rendering even if the row is
    // neither hovered nor selected.
    val popupShownState = state { false }
    if (opts.isHovered || opts.isSelected || popupShownState.read()) {
      // Render RunButtons at the item's right
      when (val baseState = task.stateWithoutModifiers) {
        is RunTaskState.Succeed -> RunAndModifierButtons(task.state, task.statesRef)
        is RunTaskState.Error ->
          when (val taskError = baseState.reason) {
            is TaskError.InactiveProjectRoot -> {
              // The button appears only if an entity exists for the id and that root is not yet
              // active. Otherwise nothing is rendered.
              val projectRootEntity = SharedProjectRootEntity.idAttr.entity(taskError.projectRootId)?.takeIf { !it.isActive }
              if (projectRootEntity != null) ActivateButton(projectRootEntity)
            }
            else -> {
              // do nothing
            }
          }
        else -> {
          // do nothing
        }
      }

      if (actions.isNotEmpty()) {
        // Only the Open action callback below sets this to true, and it is reset when the popup
        // closes. Its value is passed to ContextActionsButton.
        var selectFirstItem by remember { mutableStateOf(false) }

        fun buildContextAction(action: ContextMenuAction): Action =
          buildAction(action.id, action.presentableName) {
            // Every alias of the menu action becomes a shortcut, so any of them opens the popup.
            for (trigger in action.aliases) {
              shortcut(trigger)
            }
            callback {
              selectFirstItem = true
              popupShownState.update { true }
            }
          }

        // Resetting on close means a later opening preselects the first item only if it again
        // comes through the Open action.
        popupShownState.observe { popupShown ->
          if (!popupShown) {
            selectFirstItem = false
          }
        }
        // Render the context menu button at the item's right
        Spacer(Modifier.width(4.dp))
        withModifier(
          nonFocusable(
            // Make sure that this button works when the item is under the cursor
            when {
              // Only the cursor item overrides its context actions with Open. Other rows get a
              // plain Modifier.
              opts.isCursor -> Modifier.overrideContextActions(
                buildContextAction(ContextMenuAction.Open),
              )
              else -> Modifier
            },
          ),
        ) {
          ContextActionsButton(popupShownState, actions, selectFirstItem)
        }
      }
    }
  }
}

@Composable
private fun NoriaContext.RunAndModifierButtons(
  task: TaskModifiersToStateMap,
  ref: RunTasksResult<*>,
) {
  // This may be null when no chord is bound to Confirm. In that case the Run button gets null as
  // its shortcut text.
  val runChord = triggerToChord(CommonTrigger.Confirm)
  Spacer(Modifier.width(4.dp))
  Row(
    modifier = nonFocusable(
      Modifier
    )
  ) {
    // The plugin scope is read during composition and captured by the click lambda.
    val pluginScope = LocalPluginScope.current
    RunButton("Run", runChord?.presentableText()) {
      runTask(pluginScope, task, ref)
    }
    // For each explicit modifier kind the task could take, this looks up a runner entity by kind
    // and keeps its goto renderer. Kinds with no entity, or with no renderer, are skipped. The
    // renderers then draw after the Run button in the order of allPossibleExplicitModifiers.
    val renderers = task.allPossibleExplicitModifiers.mapNotNull { kind ->
      TaskModifierRunnerEntity.kindAttr.entity(kind)?.gotoRunRenderer
    }
    for (renderer in renderers) {
      // Each renderer receives this context, the full modifier map and the same results reference
      // that the Run button uses.
      renderer(this, task, ref)
    }
  }
}

@Composable
private fun NoriaContext.ActivateButton(projectRootEntity: SharedProjectRootEntity) {
  Spacer(Modifier.width(4.dp))
  Row(
    modifier = nonFocusable(
      Modifier
    )
  ) {
    val pluginScope = LocalPluginScope.current
    // null is passed here, so no shortcut text is given for this button.
    RunButton("Open Project", null) {
      activateProjectRoot(pluginScope, projectRootEntity)
    }
  }
}

/**
 * Keying by action identifier means two entries for the same action with different presentations
 * share a key. Task rows are keyed by the Task itself.
 */
internal fun GotoRunListItem.ActionEntry.listItem(matcher: GotoMatcher): ListItem<GotoRunListItem> =
  ListItem(
    action.identifier,
    this,
    DefaultGotoRunItemHeightKey,
    true,
    presentation.name,
  ) { opts -> ActionItem(opts, this@listItem, matcher) }

@Composable
internal fun NoriaContext.ActionItem(opts: ListItemOpts, action: GotoRunListItem.ActionEntry, matcher: GotoMatcher) {
  // Only ThemeKey icons are drawn, and nothing holds the icon's width otherwise. Unlike task rows,
  // the name of an action without an icon therefore starts right after the 4dp spacer.
  gotoPanelListCell(opts) { colors ->
    when (val icon = action.presentation.icon) {
      is ThemeKey -> Icon(icon, palette = colors.palette)
      else -> {}
    }
    Spacer(Modifier.width(4.dp))
    UiText(
      buildStringWithMatcher(action.presentation.name, textAttrs = colors.text, matches = matcher.toMatcher()),
      style = TextStyleKeys.default,
    )
  }
}
