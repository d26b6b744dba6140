/*
 * Streams a project root's task updates into a producer channel. The launcher subscribes over RPC
 * only when isRelated is true, turns the subscription into a flow that carries the project root
 * entity, and sends each list onward. latestTaskCollector wraps this as a suspend lambda whose
 * receiver is a CoroutineScope.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.api.ProjectRootId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.Service
import fleet.frontend.run.api.v2.RunContextKeys
import fleet.frontend.run.api.v2.TaskUpdate
import fleet.protocol.run.v2.RunTaskProviderApi
import fleet.rpc.client.durable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope

internal class ProjectUpdatesLauncher(
  private val producerScope: ProducerScope<List<TaskUpdate>>,
  private val service: Service<*>,
  private val projectRootId: ProjectRootId,
  private val projectRootEntity: SharedProjectRootEntity,
) {

  suspend operator fun invoke(scope: CoroutineScope, isRelated: Boolean) {
    // The subscribe call, flow setup and collection all run inside one durable block.
    durable {
      // With isRelated false no RPC call is made, and asUpdatesFlow receives null.
      val rpcSubscription = if (isRelated) {
        (service.api as RunTaskProviderApi).subscribeAllProjectRunTasks(projectRootId)
      } else null
      rpcSubscription.asUpdatesFlow {
        // The builder block puts projectRootEntity under RunContextKeys.projectRoot.
        put(RunContextKeys.projectRoot, projectRootEntity)
      }.collect {
        producerScope.send(it)
      }
    }
  }

}

/** Forwards the project root's task updates to [producerScope], subscribing anew for each match. */
internal fun latestTaskCollector(
  producerScope: ProducerScope<List<TaskUpdate>>,
  service: Service<*>,
  projectRootId: ProjectRootId,
  projectRootEntity: SharedProjectRootEntity,
): suspend CoroutineScope.(Boolean) -> Unit = { isRelated ->
  ProjectUpdatesLauncher(producerScope, service, projectRootId, projectRootEntity)(this, isRelated)
}
