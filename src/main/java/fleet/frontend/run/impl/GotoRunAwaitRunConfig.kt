/*
 * Awaits the deferred run config and returns it, or null if it resolved to none.
 */
package fleet.frontend.run.impl

import fleet.common.run.api.RunConfigEntity
import kotlinx.coroutines.Deferred

private suspend fun awaitRunConfig(configJob: Deferred<RunConfigEntity?>): RunConfigEntity? {
  return configJob.await()
}
