package fleet.frontend.run.impl.v2

import fleet.common.run.api.v2.RunContextDomain
import fleet.common.run.api.v2.TaskIdentifier
import fleet.frontend.run.api.v2.TaskProviderContext
import fleet.protocol.run.v2.TaskModifierKind
import fleet.util.openmap.SerializableOpenMap

/**
 * Context for launching a task from a provider.
 */
data class LaunchContext<T : Any>(
  val selectedTaskId: TaskIdentifier,
  val taskModifiers: Map<TaskIdentifier, Set<TaskModifierKind>>,
  val runTasksContext: Map<TaskIdentifier, SerializableOpenMap<RunContextDomain>>,
  val providerContext: TaskProviderContext<T>,
  val providerContextValue: T,
  val isReusable: Boolean = true,
)
