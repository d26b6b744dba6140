/*
 * Pairs a dependency list, or the error that stopped it resolving, with an index in a topological
 * sort.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.TaskError
import fleet.protocol.run.v2.TaskDescriptor
import fleet.util.Either

data class LifetimeDependencies(
  val dependencies: Either<List<TaskDescriptor>, TaskError>,
  val topSortIdx: Int,
)
