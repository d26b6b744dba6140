/*
 * Builds a per-value lambda that subscribes for that value, turns the subscription into an update
 * flow using the bound context builder, and forwards every update batch into the producer's
 * channel, all inside a durable block.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.frontend.run.api.v2.RunContextBuilder
import fleet.frontend.run.api.v2.TaskUpdate
import fleet.protocol.run.v2.RpcTasksSubscription
import fleet.rpc.client.durable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope

/** A batch of task updates of the subscription made for a value of type [T]. */
typealias RpcTasksSubscriptionUpdate<T> = List<TaskUpdate>

internal fun <T> reliableReactiveTaskSubscriptionLambda(rpcSubscriber: suspend (T) -> RpcTasksSubscription?, contextBuilder: RunContextBuilder.(T) -> Unit, producerScope: ProducerScope<RpcTasksSubscriptionUpdate<T>>): suspend CoroutineScope.(T) -> Unit =
{ t ->
  durable {
    val subscription = rpcSubscriber(t)
    val flow = subscription.asUpdatesFlow { contextBuilder(t) }
    // Channel send suspends while the producer's buffer is full, so collection proceeds only as
    // fast as the consumer drains it.
    flow.collect { producerScope.send(it) }
  }
}
