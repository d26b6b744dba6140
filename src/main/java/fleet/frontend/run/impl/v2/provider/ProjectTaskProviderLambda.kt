/*
 * Opens a task subscription for one project root and passes it to the caller's function. The first
 * query match supplies the initial subscription. Its updates are streamed under that match, and
 * then collection switches to the latest match of the same query.
 */
package fleet.frontend.run.impl.v2.provider

import com.jetbrains.rhizomedb.entity
import fleet.api.ProjectRootId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.Service
import fleet.frontend.run.api.v2.TasksSubscription
import fleet.kernel.rete.collectLatest
import fleet.kernel.rete.matchesFlow
import fleet.kernel.rete.query
import fleet.kernel.rete.withMatch
import fleet.kernel.waitForNotNull
import fleet.protocol.run.v2.RunTaskProviderApi
import fleet.rpc.client.RpcClientException
import fleet.util.async.Consumed
import fleet.util.causeOfType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first

internal class ProjectTaskProviderLambda(
  private val projectRootId: ProjectRootId,
  private val service: Service<RunTaskProviderApi>,
) {
  suspend fun invoke(
    scope: CoroutineScope,
    function: suspend (TasksSubscription) -> Consumed,
  ): Consumed {
    // Suspends until the shared project root entity for the id exists.
    val projectRootEntity = waitForNotNull {
      entity(SharedProjectRootEntity.idAttr, projectRootId)
    }

    val query = query {
      taskQuery(projectRootEntity, service)
    }

    // Suspends until the query yields its first match.
    val firstMatch = matchesFlow(query).first()

    // A null result from the initial subscription block falls back to the empty subscription.
    val initialSubscription = withMatch(firstMatch, initialSubscriptionBlock(service, projectRootId, projectRootEntity))
                                .getOrNull() ?: TasksSubscription.EMPTY

    // Only the updates flow is replaced; the other subscription fields come from the initial
    // subscription.
    val resultingSubscription = initialSubscription.copy(
      updates = channelFlow {
        withMatch(firstMatch) { // for the first flow subscription only
          try {
            initialSubscription.updates.collect { value ->
              send(value)
            }
          }
          catch (e: Throwable) {
            // Errors caused by an RPC client failure end only the initial stream, and collection
            // moves on to the latest matches; other errors propagate.
            if (causeOfType<RpcClientException>(e) == null) {
              throw e
            }
          }
        }
        // here the match can change, so we create a flow from the match completion
        collectLatest(query, latestTaskCollector(this, service, projectRootId, projectRootEntity))
      }
    )

    return function(resultingSubscription)
  }
}

/** Whether the back end of [service] serves the project root: its own back end, or one not bound to a root. */
internal fun taskQuery(projectRootEntity: SharedProjectRootEntity, service: Service<RunTaskProviderApi>): Boolean =
  service.provider == projectRootEntity || service.provider !is SharedProjectRootEntity
