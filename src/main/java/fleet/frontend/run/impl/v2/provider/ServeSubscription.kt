package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.TaskError
import fleet.frontend.run.api.v2.TasksSubscription
import fleet.kernel.change
import fleet.protocol.run.v2.TaskDescriptor
import fleet.util.Either
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Collects task updates from the subscription and marks the lifetime as finished once they end.
 */
private suspend fun serveSubscription(
  subscription: TasksSubscription,
  dependencyGraph: MutableStateFlow<Map<TaskDescriptor, Either<List<TaskDescriptor>, TaskError>>>,
  lifetime: SingleTaskProviderLifetimeEntity
) {
  val subscriptionFlow = flow(subscription.subscriptionTasksBlock())
  subscriptionFlow.collect(TaskUpdateCollector(dependencyGraph, lifetime))
  // This is reached only when collection ends normally. An exception or cancellation skips it and
  // leaves the status unchanged.
  change(FinishLifetimeChange(lifetime))
}

/** Serves the subscription a lifetime's provider gave, for as long as the provider keeps it. */
internal suspend fun serveResource(
  subscription: TasksSubscription,
  dependencyGraph: MutableStateFlow<Map<TaskDescriptor, Either<List<TaskDescriptor>, TaskError>>>,
  lifetime: SingleTaskProviderLifetimeEntity,
) {
  serveSubscription(subscription, dependencyGraph, lifetime)
}
