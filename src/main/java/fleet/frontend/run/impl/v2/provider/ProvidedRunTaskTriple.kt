package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.RunContextDomain
import fleet.common.run.api.v2.TaskIdentifier
import fleet.frontend.run.api.v2.ProvidedTask
import fleet.util.openmap.SerializableOpenMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import noria.model.ActionContext

private data object ProvidedRunTaskTriple : (ProvidedRunTaskEntity) -> Triple<TaskIdentifier, ProvidedTask, MutableSharedFlow<(SerializableOpenMap<RunContextDomain>, ActionContext) -> Flow<SingleTaskResult>>> {
  /**
   * Destructurable view of the entity; the task is always passed through withDefaultModifierData,
   * never returned as stored.
   */
  override fun invoke(it: ProvidedRunTaskEntity): Triple<TaskIdentifier, ProvidedTask, MutableSharedFlow<(SerializableOpenMap<RunContextDomain>, ActionContext) -> Flow<SingleTaskResult>>> =
    Triple(it.taskId, it.task.withDefaultModifierData(), it.collector)
}
