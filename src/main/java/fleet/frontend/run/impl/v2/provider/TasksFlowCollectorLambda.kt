/*
 * Watches the session's provided run tasks as a stream of add and retract tokens and feeds every
 * token to a TaskEmitter, which starts or stops one job per task. The query goes from the session
 * to its lifetimes, looks up tasks through providerLifetimeAttr, and keys each task by its
 * identifier. The emitter updates the job map and the result state passed in here.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.RunContextDomain
import fleet.common.run.api.v2.TaskIdentifier
import fleet.kernel.rete.lookup
import fleet.kernel.rete.map
import fleet.kernel.rete.queryMany
import fleet.kernel.rete.tokensFlow
import fleet.util.openmap.SerializableOpenMap
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import noria.model.ActionContext

internal class TasksFlowCollectorLambda(
  private val session: TaskProviderSessionEntity,
  private val taskJobs: MutableMap<TaskIdentifier, Job>,
  private val taskResultsState: MutableStateFlow<PersistentMap<TaskIdentifier, SingleTaskResult>>,
  private val runTasksContext: MutableMap<TaskIdentifier, SerializableOpenMap<RunContextDomain>>,
  private val actionContext: ActionContext?,
) {
  /**
   * Suspends for as long as the token flow is collected; task jobs are launched in the given scope
   * rather than in this call's own context.
   */
  suspend operator fun invoke(supervisorScope: CoroutineScope) {
    tokensFlow(
      queryMany { providedRunTasks(session) }
        .lookup(ProvidedRunTaskEntity.providerLifetimeAttr)
        .map(keyedByTaskId)
    )
      .collect(
        TaskEmitter(
          taskJobs,
          supervisorScope,
          taskResultsState,
          runTasksContext,
          actionContext,
        ),
      )
  }
}

/** The lifetimes whose provided tasks make up the session's tasks. */
internal fun providedRunTasks(session: TaskProviderSessionEntity): Set<SingleTaskProviderLifetimeEntity> = session.lifetimes

/** Keys a provided task by its identifier. */
internal val keyedByTaskId: (ProvidedRunTaskEntity) -> Pair<TaskIdentifier, ProvidedRunTaskEntity> = { it.taskId to it }
