package fleet.frontend.run.impl.v2.view

import fleet.frontend.run.api.RunOrigin
import fleet.frontend.run.api.v2.internal.RunGutterElement
import fleet.frontend.run.api.v2.internal.RunTaskState
import fleet.frontend.run.api.v2.internal.launchState
import fleet.frontend.run.api.v2.internal.GutterTask
import fleet.frontend.run.api.v2.internal.RunGutterCustomizerEntity
import fleet.kernel.plugins.PluginScope
import fleet.protocol.run.v2.TaskModifierKind
import kotlinx.coroutines.launch

internal suspend fun runGutterMenuItemAction(
  customizedTask: RunGutterElement,
  stateWithModifiers: RunTaskState
) {
  // Any element other than Action throws ClassCastException here; false from beforeRun ends the
  // call without launching.
  val hasBeenConfigured = (customizedTask as RunGutterElement.Action).beforeRun()
  if (!hasBeenConfigured) return
  // Any state other than Succeed throws here.
  val taskState = stateWithModifiers as RunTaskState.Succeed
  launchState(taskState,
    ref = customizedTask.task.ref,
    origin = RunOrigin.GUTTER
  )
}

/** The element this task shows as in the gutter: the customizer of its launcher with the highest priority makes it. */
internal fun GutterTask.customized(state: RunTaskState.Succeed): RunGutterElement =
  RunGutterCustomizerEntity.all().filter { it.taskLauncherId == state.params.launcherId.id }
    .maxByOrNull { it.priority }?.runGutterCustomizer?.invoke(this) ?: DefaultRunGutterCustomizer(this)

/**
 * Launches the only task of this list with [modifiers], when there is one task, it can be launched
 * with them and it shows as a single action; false (and nothing launched) otherwise.
 */
internal fun List<GutterTask>.tryLaunchSingleTask(modifiers: Set<TaskModifierKind>, pluginScope: PluginScope): Boolean {
  val task = singleOrNull() ?: return false
  val state = task.task[modifiers] as? RunTaskState.Succeed ?: return false
  val element = task.customized(state) as? RunGutterElement.Action ?: return false
  pluginScope.launch { runGutterMenuItemAction(element, state) }
  return true
}
