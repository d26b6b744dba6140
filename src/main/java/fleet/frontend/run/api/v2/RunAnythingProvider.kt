/*
 * Holds the task-subscription lambda that the builder's provides call returns.
 */
package fleet.frontend.run.api.v2

import fleet.util.async.Resource

sealed class RunAnythingProvider {
  class Impl<T : ExpandedGroup.Entry>(val provider: (NoReceiverContext, T) -> Resource<TasksSubscription>) : RunAnythingProvider()
}
