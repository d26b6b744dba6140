/*
 * Binds a value to a suspending subscriber, yielding a coroutine-scope lambda returning its
 * nullable subscription.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.protocol.run.v2.RpcTasksSubscription
import kotlinx.coroutines.CoroutineScope

internal fun <T> initialSubscriptionLambda(rpcSubscriber: suspend (T) -> RpcTasksSubscription?, t: T): suspend CoroutineScope.() -> RpcTasksSubscription? =
{ rpcSubscriber(t) }
