package fleet.frontend.run.impl.v2.provider

import fleet.frontend.run.api.v2.TaskUpdate
import fleet.frontend.run.api.v2.TasksSubscription
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Emits the subscription's initial snapshot (preceded by a clear) and every subsequent update
 * as batches of [TaskUpdate]s.
 */
private suspend fun FlowCollector<List<TaskUpdate>>.emitLifetimeUpdates(subscription: TasksSubscription) {
  val initial = buildList {
    // Clear always comes before the snapshot Puts within the same batch.
    add(TaskUpdate.Clear)
    subscription.initialResult.mapTo(this) { (taskId, status) -> TaskUpdate.Put(taskId, status) }
  }
  // The snapshot is emitted whole before any subscription update, so live updates follow it.
  emit(initial)
  emitAll(subscription.updates)
}

/** The body of the flow of this subscription's update batches, the snapshot first. */
internal fun TasksSubscription.subscriptionTasksBlock(): suspend FlowCollector<List<TaskUpdate>>.() -> Unit = {
  emitLifetimeUpdates(this@subscriptionTasksBlock)
}
