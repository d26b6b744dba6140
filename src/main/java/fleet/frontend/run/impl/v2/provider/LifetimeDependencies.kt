package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.TaskError
import fleet.util.Either

/**
 * Dependencies, or their TaskError, kept with the task's topSortIdx.
 */
internal data class LifetimeDependencies(
  val dependencies: Either<List<TaskDependency<out Any>>, TaskError>,
  val topSortIdx: Int,
)
