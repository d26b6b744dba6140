/*
 * Pairs provider-gathered tasks, keyed by identifier, with the provider context and the context
 * value that produced them.
 */
package fleet.frontend.run.api.v2.internal

import fleet.common.run.api.v2.TaskIdentifier
import fleet.frontend.run.api.v2.TaskProviderContext
import kotlinx.collections.immutable.PersistentMap

data class RunTasksResult<T : Any>(
  val tasks: PersistentMap<TaskIdentifier, TaskModifiersToStateMap>,
  val providerContext: TaskProviderContext<T>,
  val providerContextValue: T,
)
