// Stand-in for the host's remote-call client (fleet.rpc.client): a call that lost its connection
// fails with RpcClientException, and `durable` runs a block again until it gets through.
package fleet.rpc.client

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

class RpcClientException : RuntimeException()

/** Runs [body], again after a short delay each time an [RpcClientException] ends it. */
suspend fun <T> durable(body: suspend CoroutineScope.() -> T): T {
  while (true) {
    try {
      return coroutineScope { body() }
    }
    catch (e: RpcClientException) {
      delay(100)
    }
  }
}
