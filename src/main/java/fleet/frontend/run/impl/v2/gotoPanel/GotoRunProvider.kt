/*
 * Builds the Run & Debug goto panel. GotoRunProvider picks the document of a visible editor when
 * it is created. Its search then combines five flows (current-file, recent, run.json, general and
 * project-root tasks) into one GotoRunResultV2 for each combined emission. buildItemGroup turns
 * each task result into list items, hiding non-standalone successes and unknown task types and
 * sorting by descriptor id. Groups come in a fixed order with a smart-mode hint last, and each
 * group is filtered by the query and cut to the limit on its own.
 */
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
import androidx.compose.runtime.Composable
import com.jetbrains.rhizomedb.takeIfExists
import fleet.common.document.DocumentEntity
import fleet.common.run.impl.v2.InternalTaskError
import fleet.common.run.impl.v2.RecentTaskEntity
import fleet.common.settings.SettingsKey
import fleet.frontend.LocalPluginScope
import fleet.frontend.actions.lastEditorEntity
import fleet.frontend.editor.editorLayouts
import fleet.frontend.layout.lastShownView
import fleet.frontend.navigation.fileViewId
import fleet.frontend.run.api.v2.TaskProviderContext
import fleet.frontend.run.api.v2.internal.withTaskProviderSession
import fleet.frontend.run.impl.v2.deleteDotAction
import fleet.frontend.run.impl.v2.recentTasksFlow
import fleet.frontend.ui.gotoPanel.GotoMatcher
import fleet.frontend.ui.gotoPanel.GotoProviderFactory
import fleet.frontend.ui.gotoPanel.GotoProviderSearchOption
import fleet.kernel.rete.each
import fleet.kernel.rete.queryMany
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onStart
import kotlinx.serialization.builtins.serializer
import noria.NoriaContext

internal const val PROJECTS_SOFT_LIMIT = 20

/** Whether the v2 run (tasks of task providers) is on. */
val runV2EnabledKey: SettingsKey<Boolean> = SettingsKey("run.v2.enabled", true, Boolean.serializer())

/**
 * Orders run.json groups by the natural order of their file addresses, so a name containing 2
 * sorts before one containing 10; every run.json document must have a file entity, because
 * requireNotNull(null) throws IllegalArgumentException otherwise.
 */
private val RunJsonComparator: Comparator<Map.Entry<RunJsonConfigurationsEntity, *>> = run {
  val comparator = FileAddress.comparator(NaturalComparator.INSTANCE)
  Comparator { a, b ->
    comparator.compare(a.key.document.getDocumentFileEntity()?.fileAddress ?: requireNotNull(null),
                       b.key.document.getDocumentFileEntity()?.fileAddress ?: requireNotNull(null))
  }
}
/**
 * Natural order of project roots by file address, reused by the map-entry comparator below.
 */
internal val ProjectRootComparator: Comparator<SharedProjectRootEntity> = run {
  val comparator = FileAddress.comparator(NaturalComparator.INSTANCE)
  Comparator { a, b ->
    comparator.compare(a.fileAddress, b.fileAddress)
  }
}
/**
 * Orders project-root map entries by key only, so the type of the values does not matter.
 */
private val ProjectRootMapComparator: Comparator<Map.Entry<SharedProjectRootEntity, *>> = Comparator { a, b ->
  ProjectRootComparator.compare(a.key, b.key)
}

/**
 * Turns one provider result into list items; the default builder makes plain Task items, while
 * run.json groups pass a TaskItemFactory instead.
 */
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
      // A task whose no-modifier state is Succeed stays only if it is standalone; any other state,
      // such as Error or no value at all, passes.
      firstModifier !is RunTaskState.Succeed || firstModifier.isStandalone
    }
    .filterUnknownTypes()
    .sortedBy { task -> task.taskIdentifier.descriptor.id }
    .map { task -> builder(task, this) }
}

/**
 * Falls back from configName to the name of the file's grandparent directory, e.g.
 * /work/app/conf/run.json gives app, and to unnamed when there is no file or the path runs out of
 * parents.
 */
private val RunJsonConfigurationsEntity.groupName: String
  get() = configName ?: document.getDocumentFileEntity()?.fileAddress?.path?.parent()?.parent()?.name ?: "unnamed"

/**
 * Returns null when no ToggleSmartMode action is collected, when smart mode is starting or when it
 * can't be turned on; otherwise returns a suggestion-tagged entry that reuses the action's
 * presentation with new text.
 */
private fun smartModeHintAction(pluginScope: PluginScope, actionContext: ActionContext): GotoRunListItem.ActionEntry? {
  val (action, presentation) = collectActions(actionContext, FleetActionIds.ToggleSmartMode.id).firstOrNull() ?: return null

  if (smartModeState() == SmartModeState.STARTING ||
      !canSmartModeBeTurnedOn(smartModeState())) return null

  val actionText = when {
    // With no run.json task entities at all, the hint speaks of auto-detection; otherwise it
    // speaks of running all configurations.
    RunJsonTaskEntity.all().isEmpty() -> "Enable Smart Mode to auto-detect run configurations"
    else -> "Enable Smart Mode to run all configurations"
  }
  return GotoRunListItem.ActionEntry(
    presentation = presentation.copy(name = actionText, tags = presentation.tags + GOTO_RUN_SUGGESTION_ACTION_TAG),
    action = action,
    beforePerform = {
      // turn on the configurations detection notification once per workspace
      currentWorkspace()?.let { workspace ->
        pluginScope.changeAsync {
          // The check for an existing enabler with this workspace id runs inside the change, so a
          // workspace that already has one gets no second entity.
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

/** Drops the tasks whose type no task type is registered for. */
private fun List<TaskModifiersToStateMap>.filterUnknownTypes(): List<TaskModifiersToStateMap> =
  filter { task -> (task.noExplicitModifiersValue as? RunTaskState.Error)?.reason !is InternalTaskError.UnknownTaskType }

/** Whether [query] is blank or found in the name of this item. */
private fun GotoRunListItem.matches(query: String): Boolean = query.isBlank() || when (this) {
  is GotoRunListItem.Task -> presentation.title.contains(query, ignoreCase = true) ||
                             presentation.subtitle?.contains(query, ignoreCase = true) == true
  is GotoRunListItem.ActionEntry -> presentation.name.contains(query, ignoreCase = true)
  else -> true
}

/**
 * The Run & Debug panel: the tasks of the current file, the recent tasks, the run.json tasks of
 * each run.json, the general tasks, the tasks of each project root (at most [PROJECTS_SOFT_LIMIT]
 * roots) and a hint to enable smart mode; each group keeps the items the query is found in.
 */
class GotoRunProvider(val actionContext: ActionContext, pluginScope: PluginScope) : AbstractGotoRunProvider(pluginScope) {
  /** The document of the editor the panel was opened over (or of the last shown file view). */
  lateinit var myLastDocument: DocumentEntity

  /**
   * Prefers the action context's last editor; otherwise uses the first editor layout of the last
   * shown file view, if its entity still exists.
   */
  init {
    val editor = actionContext.lastEditorEntity
                 ?: lastShownView(fileViewId)?.let(::editorLayouts)?.firstOrNull()?.takeIfExists()?.editor
    // Only a visible editor sets myLastDocument; otherwise the property stays uninitialized and
    // search gives an empty current-file group.
    editor?.takeIf { it.visible }?.let { myLastDocument = it.document }
  }

  override suspend fun search(
    queryText: String,
    options: MutableMap<GotoProviderSearchOption, Boolean>,
    limit: Int,
  ): Flow<GotoRunResultV2> {
    // combine emits only after every source has emitted once, so the current-file flow starts with
    // an empty list and the general flow with null, letting the panel show before every provider
    // answers.
    val currentFile: Flow<List<GotoRunListItem.Task>> =
      if (::myLastDocument.isInitialized) channelFlow { lastDocumentItems(this@GotoRunProvider) }.onStart { emit(emptyList()) }
      else flowOf(emptyList())
    val runJson = flow(EntityTasksFlow(RunJsonConfigurationsEntity.each(), actionContext))
    val general = flow<RunTasksResult<*>?> {
      emit(null)
      withTaskProviderSession(TaskProviderContext.GENERAL, Unit) { emitGeneralTasks(this@flow, this) }
    }
    val projects = flow { projectTasksFlowBody(queryMany(ProjectTasksSelector), actionContext) }
    // Group order is fixed: current file, Recent, one group per run.json in natural file order,
    // general, one group per project root named after its directory, then the smart-mode hint.
    return combine(currentFile, recentTasksFlow(actionContext), runJson, general, projects) { currentFileTasks, recent, runJsonTasks, generalTasks, projectTasks ->
      val groups = listOf(GotoRunResultGroup(currentFileTasks), GotoRunResultGroup(recentItems(recent), "Recent")) +
                   runJsonTasks.entries.sortedWith(RunJsonComparator).map { (config, tasks) ->
                     GotoRunResultGroup(tasks.buildItemGroup(pluginScope, TaskItemFactory(this, config)), config.groupName)
                   } +
                   GotoRunResultGroup(generalTasks?.buildItemGroup(pluginScope).orEmpty()) +
                   projectTasks.entries.sortedWith(ProjectRootMapComparator).map { (root, tasks) ->
                     GotoRunResultGroup(tasks.buildItemGroup(pluginScope), root.fileAddress.path.name)
                   } +
                   GotoRunResultGroup(listOfNotNull(smartModeHintAction(pluginScope, actionContext)))
      // Each group is filtered before take, so limit applies per group: with limit 5 and three
      // groups, up to 15 items show, and groups left empty are kept.
      GotoRunResultV2(GotoMatcher(queryText), groups.map { group ->
        group.copy(items = group.items.filter { it.matches(queryText) }.take(limit))
      })
    }
  }

  /** The recent tasks their providers still list, the newest first, each with "Delete from Recents…". */
  private fun recentItems(recent: Map<RecentTaskEntity, RunTasksResult<*>>): List<GotoRunListItem> =
    recent.mapNotNull { (entity, result) ->
      result.tasks[entity.taskIdentifier]?.let { task ->
        entity.order to GotoRunListItem.Task(task, result, pluginScope,
                                            dotActions = listOf(entity.deleteDotAction(task.presentation.title, pluginScope)))
      }
    }.sortedWith(SortedByDescendingComparator()).map { it.second }

  /**
   * Factory that creates this provider, reading the plugin scope from the composition local at
   * creation.
   */
  companion object : AbstractGotoRunProviderFactory() {
    val ID: GotoProviderFactory.ID = GotoProviderFactory.ID("run-and-debug")

    override val name: String = "Run & Debug"

    override val NoriaContext.placeholderText: String
      get() = "Run a task or configuration"

    @Composable
    override fun NoriaContext.createProvider(actionContext: ActionContext): AbstractGotoRunProvider =
      GotoRunProvider(actionContext, LocalPluginScope.current)
  }
}
