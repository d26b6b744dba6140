/*
 * Forwards every update list from an already opened subscription to a producer channel, one send
 * per update in arrival order. It ends when the updates flow completes or fails with an RPC error.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.common.fs.SharedProjectRootEntity
import fleet.frontend.run.api.v2.TaskUpdate
import fleet.frontend.run.api.v2.TasksSubscription
import fleet.rpc.client.RpcClientException
import fleet.util.causeOfType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope

internal class InFileUpdatesPump(
  private val initialSubscription: TasksSubscription,
  private val producer: ProducerScope<List<TaskUpdate>>,
) : suspend (CoroutineScope, SharedProjectRootEntity?) -> Unit {
  override suspend fun invoke(scope: CoroutineScope, projectRoot: SharedProjectRootEntity?) {
    // Catching Throwable also catches cancellation, which is rethrown here unless causeOfType
    // finds an RpcClientException.
    try {
      initialSubscription.updates.collect { update ->
        producer.send(update)
      }
    }
    catch (e: Throwable) {
      // Failures caused by RPC errors are swallowed; anything else is rethrown
      if (e.causeOfType(RpcClientException::class) == null) {
        throw e
      }
    }
  }
}
