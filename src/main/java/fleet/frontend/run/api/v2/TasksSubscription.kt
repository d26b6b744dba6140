/*
 * Pairs a starting map of tasks with a flow of TaskUpdate batches that change it.
 */
package fleet.frontend.run.api.v2

import fleet.protocol.run.v2.TaskDescriptor

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

data class TasksSubscription(
  val initialResult: Map<TaskDescriptor, ProvidedTask>,
  val updates: Flow<List<TaskUpdate>>
) {
  companion object {
    /**
     * Has no tasks, and its flow completes without emitting, so collectors finish at once.
     */
    val EMPTY = TasksSubscription(initialResult = mapOf(), updates = emptyFlow())
  }
}
