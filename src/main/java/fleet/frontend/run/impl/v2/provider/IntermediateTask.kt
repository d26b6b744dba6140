package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.TaskError
import fleet.common.run.impl.v2.RunJsonTaskEntity
import fleet.protocol.run.v2.TaskDescriptor
import fleet.protocol.run.v2.TaskModifier
import fleet.util.Either

/**
 * Each part holds either its value or a TaskError, so one failing piece does not hide the others.
 */
private data class IntermediateTask(
  val entity: RunJsonTaskEntity,
  val descriptor: TaskDescriptor,
  val task: Either<Task<out Any>, TaskError>,
  val standalone: Boolean,
  val modifiers: Map<TaskModifier<out Any>, Either<Any, TaskError>>,
  val dependencies: Either<List<TaskDependency<out Any>>, TaskError>,
)
