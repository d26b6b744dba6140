/*
 * Converts a provided run task entity into the triple MaintainedTaskEmitter takes. The first part
 * pairs the task id with its task-or-error, the second is a presentation built from the task's
 * title, and the third is the entity's collector.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.RunContextDomain
import fleet.common.run.api.v2.TaskError
import fleet.common.run.api.v2.TaskIdentifier
import fleet.common.run.api.v2.TaskPresentation
import fleet.frontend.run.api.v2.Task
import fleet.util.Either
import fleet.util.openmap.SerializableOpenMap

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

import noria.model.ActionContext

internal object ProvidedRunTaskToTriple : (ProvidedRunTaskEntity) -> Triple<Pair<TaskIdentifier, Either<Task<*>, TaskError>>, TaskPresentation, MutableSharedFlow<(SerializableOpenMap<RunContextDomain>, ActionContext?) -> Flow<SingleTaskResult>>> {
  /**
   * The collector reference is passed on as is, so emitting into the triple's third part emits
   * into the entity's own flow.
   */
  override fun invoke(it: ProvidedRunTaskEntity) = Triple(
    it.taskId to it.task.task,
    TaskPresenterBuilderImpl(it.task.title).taskPresentation,
    it.collector
  )
}
