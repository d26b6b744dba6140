/*
 * Opens an RPC task subscription for a project root and parses it into a TasksSubscription, or
 * returns null when isRelated is false. Only the subscribe call runs inside durable, and parsing
 * happens after durable returns. initialSubscriptionBlock wraps the class as a suspend lambda
 * whose receiver is a CoroutineScope, creating a new instance on each call.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.api.ProjectRootId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.Service
import fleet.frontend.run.api.v2.RunContextKeys
import fleet.frontend.run.api.v2.TasksSubscription
import fleet.protocol.run.v2.RpcTasksSubscription
import fleet.protocol.run.v2.RunTaskProviderApi
import fleet.rpc.client.durable
import kotlinx.coroutines.CoroutineScope

internal class ReliableTaskSubscription(
  private val service: Service<*>,
  private val projectRootId: ProjectRootId,
  private val projectRootEntity: SharedProjectRootEntity,
) {

  suspend operator fun invoke(
    scope: CoroutineScope,
    isRelated: Boolean,
  ): TasksSubscription? {
    val rpcTasksSubscription: RpcTasksSubscription? = durable {
      if (isRelated) {
        (service.api as RunTaskProviderApi).subscribeAllProjectRunTasks(projectRootId)
      } else null
    }
    // A null result from durable, as when isRelated is false, returns here, so parse is never
    // called.
    if (rpcTasksSubscription == null) return null
    return rpcTasksSubscription.parse {
      // The parse block puts projectRootEntity under RunContextKeys.projectRoot.
      put(RunContextKeys.projectRoot, projectRootEntity)
    }
  }

}

/** Subscribes to the project root's tasks when the back end serves the root. */
internal fun initialSubscriptionBlock(
  service: Service<*>,
  projectRootId: ProjectRootId,
  projectRootEntity: SharedProjectRootEntity,
): suspend CoroutineScope.(Boolean) -> TasksSubscription? = { isRelated ->
  ReliableTaskSubscription(service, projectRootId, projectRootEntity)(this, isRelated)
}
