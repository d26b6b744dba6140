/*
 * Opens a task provider session for a provider context and value, then exposes that session's task
 * flows. withTaskProviderSession queries the matching provider context entities and hands them to
 * the implementation, which supplies a session entity. The body then runs in a child coroutine
 * scope wrapped as the session, and the flow functions downcast the session to reach that entity.
 */
package fleet.frontend.run.api.v2.internal

import fleet.common.run.api.v2.RunContextDomain
import fleet.common.run.api.v2.TaskIdentifier
import fleet.frontend.run.api.v2.TaskProviderContext
import fleet.frontend.run.api.v2.TaskProviderContextImplEntity
import fleet.frontend.run.impl.v2.provider.tasksFlow
import fleet.frontend.run.impl.v2.provider.tasksFlowFromHighestPriorityProvider
import fleet.frontend.run.impl.v2.provider.withTaskProviderSessionImpl
import fleet.kernel.rete.queryMany
import fleet.util.openmap.SerializableOpenMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import noria.model.ActionContext

/**
 * Sealed, so the only implementation is TaskProviderSessionImpl in this package; the casts in the
 * flow functions rely on that.
 */
sealed interface TaskProviderSession: CoroutineScope

suspend fun <T : Any, R : Any> withTaskProviderSession(
  providerContext: TaskProviderContext<T>,
  contextValue: T,
  body: suspend TaskProviderSession.() -> R,
): R {
  return queryMany {
      TaskProviderContextImplEntity.byContext(providerContext)
    }.withTaskProviderSessionImpl(
    providerContext = providerContext,
    contextValue = contextValue,
  ) { sessionEntity ->
    coroutineScope {
      body(TaskProviderSessionImpl(sessionEntity, this))
    }
  }
}

/**
 * runTasksContext defaults to an empty map, so no per-task run context is passed on.
 */
fun TaskProviderSession.tasksFlowFromHighestPriorityProvider(
  actionContext: ActionContext,
  runTasksContext: Map<TaskIdentifier, SerializableOpenMap<RunContextDomain>> = emptyMap(),
): Flow<RunTasksResult<*>> =
  (this as TaskProviderSessionImpl).session.tasksFlowFromHighestPriorityProvider(actionContext = actionContext, runTasksContext = runTasksContext)

fun TaskProviderSession.tasksFlow(
  actionContext: ActionContext,
  runTasksContext: Map<TaskIdentifier, SerializableOpenMap<RunContextDomain>> = emptyMap(),
): Flow<RunTasksResult<*>> =
  (this as TaskProviderSessionImpl).session.tasksFlow(actionContext = actionContext, runTasksContext = runTasksContext)
