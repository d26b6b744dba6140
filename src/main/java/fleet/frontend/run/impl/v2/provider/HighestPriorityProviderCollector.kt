/*
 * Each result passing through is cut down to the tasks whose provider has the highest priority
 * among the providers present in that result, then forwarded to downstream.
 */
package fleet.frontend.run.impl.v2.provider

import com.jetbrains.rhizomedb.entity
import fleet.frontend.run.api.v2.TaskProviderEntity
import fleet.frontend.run.api.v2.internal.RunTasksResult
import kotlinx.collections.immutable.toPersistentMap
import kotlinx.coroutines.flow.FlowCollector

class HighestPriorityProviderCollector(
  private val downstream: FlowCollector<RunTasksResult<*>>,
) : FlowCollector<RunTasksResult<*>> {
  /**
   * The highest-priority provider is recomputed for every key. Providers without a
   * TaskProviderEntity are skipped. On equal priority, maxByOrNull keeps the first provider in key
   * order.
   */
  override suspend fun emit(res: RunTasksResult<*>) {
    // ensure all tasks exposed from this flow comes from highest priority provider
    downstream.emit(res.copy(tasks = res.tasks
      .filterKeys { id ->
        res.tasks
          .keys
          .map { it.providerId }
          .distinct()
          .mapNotNull { providerId -> entity(TaskProviderEntity.idAttr, providerId) }
          .maxByOrNull { it.priority }?.id == id.providerId
      }
      .toPersistentMap())
    )
  }
}
