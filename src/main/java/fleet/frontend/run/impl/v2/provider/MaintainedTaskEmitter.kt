package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.RunContextDomain
import fleet.common.run.api.v2.TaskError
import fleet.common.run.api.v2.TaskIdentifier
import fleet.common.run.api.v2.TaskPresentation
import fleet.common.run.impl.v2.InternalTaskError
import fleet.common.run.impl.v2.asError
import fleet.frontend.run.api.v2.Task
import fleet.util.Either
import fleet.util.getOrElse
import fleet.util.map
import fleet.util.openmap.SerializableOpenMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

import noria.model.ActionContext

internal object MaintainedTaskEmitter {
  suspend fun emit(scope: CoroutineScope, taskTriple: Triple<Pair<TaskIdentifier, Either<Task<*>, TaskError>>, TaskPresentation, MutableSharedFlow<(SerializableOpenMap<RunContextDomain>, ActionContext?) -> Flow<SingleTaskResult>>>) {
    // The task-or-error is in the first pair, with the task id.
    val (idAndTask, presentation, collector) = taskTriple
    val (id, maybeTask) = idAndTask
    // A resolved task here has no registered type, so it is reported as an unknown task type
    val err = maybeTask
      .map {
        InternalTaskError.UnknownTaskType(it.type.id)
          .asError()
      }
      .getOrElse { it }
    // Emits a factory, not a result. A subscriber calls it with a context to get the single error
    // result.
    collector.emit(ErrorTaskResultFlow(id, presentation, err))
  }
}
