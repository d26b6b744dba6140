/*
 * Turns a fixed task error into a provider function. Whatever run context and action context it is
 * given, it returns a one-item flow holding a single SingleTaskResult for the stored task id and
 * presentation.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.RunContextDomain
import fleet.common.run.api.v2.TaskError
import fleet.common.run.api.v2.TaskIdentifier
import fleet.common.run.api.v2.TaskPresentation
import fleet.protocol.run.v2.TaskModifierKind
import fleet.util.openmap.SerializableOpenMap

import kotlinx.collections.immutable.persistentMapOf
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

import noria.model.ActionContext

// Always yields a single result carrying the given error, regardless of context
internal class ErrorTaskResultFlow(
  private val taskId: TaskIdentifier,
  private val presentation: TaskPresentation,
  private val error: TaskError
) : (SerializableOpenMap<RunContextDomain>, ActionContext?) -> Flow<SingleTaskResult> {
  override fun invoke(map: SerializableOpenMap<RunContextDomain>, context: ActionContext?): Flow<SingleTaskResult> {
    // The state map has exactly one entry: the empty modifier combination, mapped to Error with
    // the stored error.
    return flowOf(
      SingleTaskResult(
        taskId,
        presentation,
        emptySet(),
        persistentMapOf(
          emptySet<TaskModifierKind>() to SingleTaskResult.State.Error(
            error
          )
        )
      ))
  }
}
