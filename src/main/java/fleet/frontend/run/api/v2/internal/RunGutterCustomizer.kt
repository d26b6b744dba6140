/*
 * Registers a gutter customizer entity that binds a task launcher to a function producing a
 * RunGutterElement, with a priority defaulting to 0. Only the launcher's string id is stored.
 */
package fleet.frontend.run.api.v2.internal

import fleet.common.run.api.v2.TaskLauncherId
import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope

@ContributionPoint
fun ContributionScope.runGutterCustomizer(taskLauncherId: TaskLauncherId<*>, priority: Int = 0, customizer: (GutterTask) -> RunGutterElement) {
  new(RunGutterCustomizerEntity) {
    it[RunGutterCustomizerEntity.TaskLauncherIdAttr] = taskLauncherId.id
    it[RunGutterCustomizerEntity.PriorityAttr] = priority
    it[RunGutterCustomizerEntity.RunGutterCustomizerAttr] = customizer
  }
}
