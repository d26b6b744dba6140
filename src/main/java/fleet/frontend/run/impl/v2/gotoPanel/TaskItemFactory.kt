package fleet.frontend.run.impl.v2.gotoPanel

import fleet.common.run.impl.v2.RunJsonConfigurationsEntity
import fleet.frontend.run.api.v2.internal.RunTasksResult
import fleet.frontend.run.api.v2.internal.TaskModifiersToStateMap

private class TaskItemFactory(private val provider: GotoRunProvider, private val runJsonConfig: RunJsonConfigurationsEntity) : Function2<TaskModifiersToStateMap, RunTasksResult<*>, GotoRunListItem.Task> {
  override fun invoke(task: TaskModifiersToStateMap, tasks: RunTasksResult<*>): GotoRunListItem.Task {
    val title = task.presentation.title
    // Action buttons always come from the variant without explicit modifiers and are given the
    // task's presentation title.
    return GotoRunListItem.Task(
      task = task,
      tasks = tasks,
      pluginScope = provider.pluginScope,
      actionButtons = task.noExplicitModifiersValue.userTaskDotActions(runJsonConfig, title, provider.pluginScope)
    )
  }

}
