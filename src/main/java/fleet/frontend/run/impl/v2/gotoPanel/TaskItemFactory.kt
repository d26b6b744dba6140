/*
 * Builds Goto Run list items for run tasks, along with the dot actions for tasks that come from a
 * run.json file. Edit appears only when the document's run config group holds a config named like
 * the task title. Delete always appears and hands gotoRunDeleteDialog a callback. That callback
 * cuts the config's array item, with one separating comma, out of the JSON text and then saves the
 * document.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import fleet.common.run.impl.v2.RunJsonConfigurationsEntity
import fleet.frontend.run.api.v2.internal.RunTasksResult
import andel.text.deleteOperation
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.common.document.DocumentEntity
import fleet.common.document.save
import fleet.frontend.run.api.v2.internal.RunTaskState
import fleet.frontend.run.api.v2.internal.TaskModifiersToStateMap
import com.jetbrains.rhizomedb.entity
import fleet.common.run.api.DocumentBasedRunConfigEntity
import fleet.common.run.impl.DocumentBasedRunConfigGroupEntity
import fleet.common.run.impl.RunConfigDocumentEntity
import fleet.frontend.run.impl.EditCopyAstRoot
import fleet.frontend.run.impl.GotoRunEditAction
import fleet.frontend.run.impl.GotoRunItem
import fleet.frontend.run.impl.RunGotoActionIds
import fleet.frontend.run.impl.config.declaredRunConfigs
import fleet.frontend.run.impl.config.runConfigName
import fleet.frontend.run.impl.v2.gotoRunDeleteDialog
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.language.json.parser.jsonArrayItemsCursor
import noria.model.Action
import noria.model.buildAction

internal class TaskItemFactory(private val provider: GotoRunProvider, private val runJsonConfig: RunJsonConfigurationsEntity) : Function2<TaskModifiersToStateMap, RunTasksResult<*>, GotoRunListItem.Task> {
  /**
   * The item and its dot actions both come from this one task state, and the title doubles as the
   * run.json config name.
   */
  override fun invoke(task: TaskModifiersToStateMap, tasks: RunTasksResult<*>): GotoRunListItem.Task {
    val title = task.presentation.title
    return GotoRunListItem.Task(
      state = task,
      statesRef = tasks,
      pluginScope = provider.pluginScope,
      dotActions = task.noExplicitModifiersValue.userTaskDotActions(runJsonConfig, title, provider.pluginScope)
    )
  }

}

/** The dot actions of a task of the run.json [runJsonConfig]: "Edit" shows its config [title] there, "Delete…" removes it. */
internal fun RunTaskState.userTaskDotActions(runJsonConfig: RunJsonConfigurationsEntity, title: String, pluginScope: PluginScope): List<Action> =
  listOfNotNull(
    runJsonConfigEntry(runJsonConfig, title)?.let { config ->
      buildAction(RunGotoActionIds.EditRunConfig.id, "Edit") {
        callback(GotoRunEditAction(GotoRunItem.Good(config, pluginScope, title, title, config.type.id), pluginScope))
      }
    },
    buildAction(RunGotoActionIds.DeleteRunConfig.id, "Delete\u2026") {
      // No entry lookup happens here, so Delete also shows for a title with no matching config;
      // the deletion then finds nothing and leaves the document untouched.
      callback {
        pluginScope.saga(runJsonConfig) {
          gotoRunDeleteDialog(title) {
            deleteRunJsonConfig(runJsonConfig.document, title)
          }
        }
      }
    }
  )

/** The configuration [name] of the run.json [runJsonConfig], as the v1 Run panel items hold it. */
private fun runJsonConfigEntry(runJsonConfig: RunJsonConfigurationsEntity, name: String): DocumentBasedRunConfigEntity? =
  entity(RunConfigDocumentEntity.documentAttr, runJsonConfig.document)?.let { entity(DocumentBasedRunConfigGroupEntity.runDocumentAttr, it) }
    ?.configs()?.firstOrNull { it.name == name }

/** Removes the config [name] from the run.json [document], with the comma that parts it from the one before (or after). */
private suspend fun deleteRunJsonConfig(document: DocumentEntity, name: String) {
  // Without a parsed AST or a top-level object, it returns before any edit or save.
  val rootObject = EditCopyAstRoot(document)()?.getActualAst()?.root()?.children?.firstOrNull { it.type == SyntaxNode.Type.OBJECT } ?: return
  // Only the first entry with this name is removed; a duplicate name stays.
  val entry = rootObject.declaredRunConfigs.firstOrNull { it.runConfigName == name } ?: return
  val items = jsonArrayItemsCursor(entry.parent ?: return).toList()
  val index = items.indexOf(entry)
  // For items A, B, C, deleting B cuts from A's end to B's end, taking the comma before B.
  // Deleting A cuts from A's start to B's start, taking the comma after it. A sole item loses only
  // its own text.
  val (start, end) = when {
    index > 0 -> items[index - 1].end to entry.end
    index < items.lastIndex -> entry.start to items[index + 1].start
    else -> entry.start to entry.end
  }
  // The cut is applied to the current text in one change, and the save follows so the file
  // matches.
  change {
    document[DocumentEntity.stateAttr] = document.state.edit(deleteOperation(document.text.view(), start, end))
  }
  document.save()
}
