/*
 * Pairs a task-dependency map with the current task-result map, both unchanged, so the two can
 * travel on as one value.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.TaskIdentifier
import kotlinx.collections.immutable.PersistentMap

internal class TaskMapCombiner {
  operator fun invoke(
    a: Map<TaskIdentifier, LifetimeDependencies>,
    b: PersistentMap<TaskIdentifier, SingleTaskResult>,
  ): Pair<Map<TaskIdentifier, LifetimeDependencies>, PersistentMap<TaskIdentifier, SingleTaskResult>> = a to b
}
