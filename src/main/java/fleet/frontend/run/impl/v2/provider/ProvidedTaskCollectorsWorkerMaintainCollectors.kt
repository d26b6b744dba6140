package fleet.frontend.run.impl.v2.provider

import fleet.frontend.run.api.v2.TaskTypeEntity
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.map

/**
 * Runs the action for every task type entity that passes the filter, after mapping it.
 */
internal suspend fun maintainCollectorsBody() {
  TaskTypeEntity
    .each()
    .filter { maintainCollectorsFilter(it) }
    .map { maintainCollectorsMap(it) }
    .launchOnEach { maintainCollectorsAction(it) }
}
