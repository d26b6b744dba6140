/*
 * Opens a run-task subscription on a service for one location in a document, but only when a
 * project root is present, and tags the parsed result with that root. The class takes the root as
 * an argument on each call, while the function gets the root from a reactive query over the
 * document and service.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.api.LocationInFile
import fleet.common.document.DocumentEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.Service
import fleet.frontend.run.api.v2.RunContextKeys
import fleet.frontend.run.api.v2.TasksSubscription
import fleet.protocol.run.v2.RunTaskProviderApi
import fleet.rpc.client.durable
import kotlinx.coroutines.CoroutineScope
import fleet.kernel.rete.query
import fleet.util.async.Consumed

private class InFileTaskSubscription(
  private val service: Service<RunTaskProviderApi>,
  private val document: DocumentEntity,
  private val locationInFile: LocationInFile,
) : suspend (CoroutineScope, SharedProjectRootEntity?) -> TasksSubscription? {
  override suspend fun invoke(
    scope: CoroutineScope,
    projectRoot: SharedProjectRootEntity?,
  ): TasksSubscription? {
    return durable {
      // With no project root the block returns null, so subscribeRunTasks is never called and the
      // safe call skips parse, giving a null subscription.
      projectRoot ?: return@durable null
      service.api.subscribeRunTasks(document.uid, getRebasedOffset(locationInFile))
    }?.parse {
      if (projectRoot != null) {
        put(RunContextKeys.projectRoot, projectRoot)
      }
    }
  }
}

internal suspend fun inFileTaskSubscription(
  cc: suspend (TasksSubscription) -> Consumed,
  service: Service<RunTaskProviderApi>,
  locationInFile: LocationInFile,
  document: DocumentEntity,
): Consumed = query { inFileQueryBody(document, service) }
  .reliableReactiveTaskSubscription(cc) { rootEntity ->
    // if `rootEntity == null`, there is no project root, so no remote subscription is made
    rootEntity?.let {
      service.api.subscribeRunTasks(document.uid, getRebasedOffset(locationInFile))
    }
  }
