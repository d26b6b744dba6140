package fleet.frontend.run.impl.v2.gotoPanel

import com.intellij.openapi.util.text.NaturalComparator
import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.common.currentWorkspace
import fleet.common.getWorkspaceId
import fleet.common.document.getDocumentFileEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.impl.ConfigurationsDetectionNotificationEnabler
import fleet.common.run.impl.v2.RunJsonConfigurationsEntity
import fleet.common.run.impl.v2.RunJsonTaskEntity
import fleet.common.smartMode.SmartModeState
import fleet.common.smartMode.canSmartModeBeTurnedOn
import fleet.common.smartMode.smartModeState
import fleet.frontend.actions.collectActions
import fleet.frontend.run.api.GOTO_RUN_SUGGESTION_ACTION_TAG
import fleet.frontend.run.api.v2.internal.RunTaskState
import fleet.frontend.run.api.v2.internal.RunTasksResult
import fleet.frontend.run.api.v2.internal.TaskModifiersToStateMap
import fleet.kernel.plugins.PluginScope
import fleet.kernel.shared
import noria.model.ActionContext
import noria.model.FleetActionIds

private const val PROJECTS_SOFT_LIMIT = 20

/**
 * Every configuration's document must have a file entity; an entry without one makes
 * requireNotNull throw, so the whole sort fails rather than placing it anywhere.
 */
private val RunJsonComparator: Comparator<Map.Entry<RunJsonConfigurationsEntity, *>> = run {
  val comparator = FileAddress.comparator(NaturalComparator.INSTANCE)
  Comparator { a, b ->
    comparator.compare(a.key.document.getDocumentFileEntity()?.fileAddress ?: requireNotNull(null),
                       b.key.document.getDocumentFileEntity()?.fileAddress ?: requireNotNull(null))
  }
}
/**
 * Natural comparison orders numeric runs by value, so a root "p2" sorts before "p10".
 */
private val ProjectRootComparator: Comparator<SharedProjectRootEntity> = run {
  val comparator = FileAddress.comparator(NaturalComparator.INSTANCE)
  Comparator { a, b ->
    comparator.compare(a.fileAddress, b.fileAddress)
  }
}
/**
 * Orders map entries by their project-root key only; values are ignored.
 */
private val ProjectRootMapComparator: Comparator<Map.Entry<SharedProjectRootEntity, *>> = Comparator { a, b ->
  ProjectRootComparator.compare(a.key, b.key)
}

private fun RunTasksResult<*>.buildItemGroup(
  pluginScope: PluginScope,
  builder: (TaskModifiersToStateMap, RunTasksResult<*>) -> GotoRunListItem.Task = { task, ref ->
    GotoRunListItem.Task(task, ref, pluginScope)
  },
): List<GotoRunListItem> {
  return tasks.values
    // succeeded tasks are only listed when they are standalone
    .filter { task ->
      val firstModifier = task.noExplicitModifiersValue
      // Tasks whose first modifier value is not Succeed are always kept.
      firstModifier !is RunTaskState.Succeed || firstModifier.isStandalone
    }
    .filterUnknownTypes()
    .sortedBy { task -> task.taskIdentifier.descriptor.id }
    .map { task -> builder(task, this) }
}

/**
 * Falls back to the grandparent directory of the file, then "unnamed"; for a file at a/b/run.json
 * this yields "a".
 */
private val RunJsonConfigurationsEntity.groupName: String
  get() = configName ?: document.getDocumentFileEntity()?.fileAddress?.path?.parent()?.parent()?.name ?: "unnamed"

/**
 * Returns null when the toggle action is absent, smart mode is starting, or it cannot be turned
 * on.
 */
private fun smartModeHintAction(pluginScope: PluginScope, actionContext: ActionContext): GotoRunListItem.ActionEntry? {
  val (action, presentation) = collectActions(actionContext, FleetActionIds.ToggleSmartMode.id).firstOrNull() ?: return null

  if (smartModeState() == SmartModeState.STARTING ||
      !canSmartModeBeTurnedOn(smartModeState())) return null

  val actionText = when {
    // With no run tasks known yet, the hint offers detection instead of running.
    RunJsonTaskEntity.all().isEmpty() -> "Enable Smart Mode to auto-detect run configurations"
    else -> "Enable Smart Mode to run all configurations"
  }
  return GotoRunListItem.ActionEntry(
    item = presentation.copy(name = actionText, tags = presentation.tags + GOTO_RUN_SUGGESTION_ACTION_TAG),
    action = action,
    postExecutionHandler = {
      // turn on the configurations detection notification once per workspace
      currentWorkspace()?.let { workspace ->
        pluginScope.changeAsync {
          // Creates the enabler only when none exists for this workspace id, so repeated
          // executions add no duplicate.
          workspace.getWorkspaceId().let { workspaceId ->
            if (entity(ConfigurationsDetectionNotificationEnabler.workspaceIdAttr, workspaceId) == null) {
              shared {
                ConfigurationsDetectionNotificationEnabler.new {
                  it[ConfigurationsDetectionNotificationEnabler.workspaceIdAttr] = workspaceId
                  it[ConfigurationsDetectionNotificationEnabler.enableAttr] = true
                }
              }
            }
          }
        }
      }
    }
  )
}
