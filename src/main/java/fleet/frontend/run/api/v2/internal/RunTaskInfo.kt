/*
 * Pairs a task identifier with its presentation and the modifier kinds that apply implicitly.
 */
package fleet.frontend.run.api.v2.internal

import fleet.common.run.api.v2.TaskIdentifier
import fleet.common.run.api.v2.TaskPresentation
import fleet.protocol.run.v2.TaskModifierKind

data class RunTaskInfo(
  val id: TaskIdentifier,
  val presentation: TaskPresentation,
  val implicitModifiers: Set<TaskModifierKind>,
)
