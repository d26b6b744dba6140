package fleet.frontend.run.api.v2

import fleet.util.async.Resource

@RunDsl
interface TaskProviderBuilder {
  var priority: Int
  /**
   * T ties the context's serializer type to the location the provider receives.
   */
  fun <T : Any> provides(context: TaskProviderContext<T>, provider: NoReceiverContext.(location: T) -> Resource<TasksSubscription>)
}
