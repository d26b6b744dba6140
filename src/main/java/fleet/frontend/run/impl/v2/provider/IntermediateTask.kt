/*
 * Holds one JSON-defined task part-way through resolution. Its task, each of its modifiers and its
 * dependencies are each kept as either a value or a TaskError, so one failing part does not
 * discard the others.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.TaskError
import fleet.common.run.impl.v2.RunJsonTaskEntity
import fleet.frontend.run.api.v2.Task
import fleet.protocol.run.v2.TaskDescriptor
import fleet.protocol.run.v2.TaskModifier
import fleet.util.Either

internal data class IntermediateTask(
  val entity: RunJsonTaskEntity,
  val descriptor: TaskDescriptor,
  val task: Either<Task<*>, TaskError>,
  val standalone: Boolean,
  val modifiers: Map<TaskModifier<*>, Either<*, TaskError>>,
  val dependencies: Either<List<TaskDescriptor>, TaskError>,
)
