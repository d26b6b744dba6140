/*
 * Starts two concurrent coroutines for a lifetime: its managing worker, and a collector of the
 * lifetime's terminal flag that runs serveLifetime only while that flag reads false.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.kernel.rete.collectLatest
import fleet.kernel.rete.query
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.launchLifetimeWorkers(lifetime: SingleTaskProviderLifetimeEntity) {
  launch {
    lifetimeManagingWorker(lifetime)
  }
  launch {
    query { lifetime.lifetimeStatus.terminal }.collectLatest { hasTerminated ->
      if (!hasTerminated) {
        serveLifetime(lifetime)
      }
    }
  }
}
