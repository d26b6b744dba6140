/*
 * Copies each list of task updates from an initial subscription into a producer channel. An error
 * with an RpcClientException cause ends the copy quietly, and any other error is rethrown.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.frontend.run.api.v2.TaskUpdate
import fleet.frontend.run.api.v2.TasksSubscription
import fleet.rpc.client.RpcClientException
import fleet.util.causeOfType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope

internal class InitialUpdatesForwarder(
  private val initialSubscription: TasksSubscription,
  private val producerScope: ProducerScope<List<TaskUpdate>>,
) {

  suspend operator fun invoke(scope: CoroutineScope, isRelated: Boolean) {
    try {
      initialSubscription.updates.collect {
        // send suspends while the channel is full, so collection runs at the consumer's pace.
        producerScope.send(it)
      }
    }
    catch (e: Throwable) {
      // Only when causeOfType finds no RpcClientException behind e is the error rethrown.
      if (causeOfType(e, RpcClientException::class) == null) throw e
      //silence RPC exceptions
    }
  }

}
