/*
 * Turns a task error into a display string. Public error cases map straight to text; anything else
 * is converted with asInternal and matched there.
 */
package fleet.frontend.run.api.v2.internal

import fleet.common.run.api.v2.TaskError
import fleet.common.run.impl.v2.InternalTaskError
import fleet.common.run.impl.v2.asInternal

fun TaskError.presentableName(): String = when(this) {
  is TaskError.BackendNotReady -> reason
  is TaskError.Message -> message
  TaskError.SmartModeRequired -> "Smart mode required"
  else -> when (val error = asInternal()) {
    InternalTaskError.CycleDetected -> "Dependency cycle detected"
    is InternalTaskError.FailedToDeserializeTask -> "Failed to deserialize the task: ${error.message}"
    is InternalTaskError.FailedToDeserializeTaskModifier -> "Failed to deserialize the task modifier for '${error.kind.value}': ${error.message}"
    InternalTaskError.NotYetComputed -> "Not ready"
    is InternalTaskError.UnknownModifier -> "Unknown modifier '${error.kind}'"
    InternalTaskError.UnknownTaskId -> "Unknown task id"
    is InternalTaskError.UnknownTaskType -> "Unknown task type: '${error.type?.id}'"
    is InternalTaskError.AmbiguousTaskName -> "Several tasks with name ${error.name}"
    is InternalTaskError.UnknownTaskName -> "Unknown task name: '${error.name}'"
  }
}
