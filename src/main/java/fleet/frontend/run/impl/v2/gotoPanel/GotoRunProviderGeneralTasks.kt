/*
 * Relays a session's task results, unchanged, into a caller's flow collector.
 */
package fleet.frontend.run.impl.v2.gotoPanel

import fleet.frontend.run.api.v2.internal.RunTasksResult
import fleet.frontend.run.api.v2.internal.TaskProviderSession
import fleet.frontend.run.api.v2.internal.tasksFlow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * emitAll suspends until the tasks flow built from actionContext completes, so callers resume only
 * afterwards.
 */
internal suspend fun GotoRunProvider.emitGeneralTasks(collector: FlowCollector<RunTasksResult<*>>, session: TaskProviderSession) {
  collector.emitAll(session.tasksFlow(actionContext))
}
