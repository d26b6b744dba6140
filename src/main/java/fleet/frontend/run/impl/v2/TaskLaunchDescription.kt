/*
 * Bundles a task's identifier, its launcher parameters of any type and its presentation into one
 * immutable value.
 */
package fleet.frontend.run.impl.v2

import fleet.common.run.api.v2.TaskIdentifier
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.common.run.api.v2.TaskPresentation

data class TaskLaunchDescription(
  val taskId: TaskIdentifier,
  val params: TaskLauncherParams<*>,
  val presentation: TaskPresentation,
)
