/*
 * Orders task-dependency entries by their topological sort index, lowest first, so sorting follows
 * that order.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.TaskIdentifier
import kotlin.comparisons.compareValues

class TopSortComparator : Comparator<Map.Entry<TaskIdentifier, LifetimeDependencies>> {
  override fun compare(
    a: Map.Entry<TaskIdentifier, LifetimeDependencies>,
    b: Map.Entry<TaskIdentifier, LifetimeDependencies>,
  ): Int = compareValues(a.value.topSortIdx, b.value.topSortIdx)
}
