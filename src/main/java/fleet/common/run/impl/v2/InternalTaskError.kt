package fleet.common.run.impl.v2

import fleet.common.run.api.v2.TaskError
import fleet.protocol.run.v2.TaskModifierKind
import fleet.protocol.run.v2.TaskTypeId
import fleet.util.Either
import kotlinx.serialization.json.JsonObject

/** Why the run itself can't make a task out of what a provider gave. */
sealed class InternalTaskError : TaskError() {
  /** The task depends, through its dependencies, on itself. */
  data object CycleDetected : InternalTaskError()

  data class FailedToDeserializeTask(val encodedTask: JsonObject, val message: String) : InternalTaskError()

  data class FailedToDeserializeTaskModifier(val encodedTask: JsonObject, val kind: TaskModifierKind, val message: String) : InternalTaskError()

  /** The state of the task (or of a dependency) is still being computed. */
  data object NotYetComputed : InternalTaskError()

  data class UnknownModifier(val kind: TaskModifierKind) : InternalTaskError()

  /** A dependency names a task its provider doesn't provide. */
  data object UnknownTaskId : InternalTaskError()

  /** No task type of this id is registered; [type] is null when the task has no type. */
  data class UnknownTaskType(val type: TaskTypeId?) : InternalTaskError()

  /** Several tasks have the [name] a dependency refers to. */
  data class AmbiguousTaskName(val name: String) : InternalTaskError()

  /** No task has the [name] a dependency refers to. */
  data class UnknownTaskName(val name: String) : InternalTaskError()
}

fun InternalTaskError.asError(): TaskError = this

fun InternalTaskError.asEither(): Either<Nothing, TaskError> = Either.error(this)

/** This error as one of the run's own cases; throws for a public case (which callers handle first). */
fun TaskError.asInternal(): InternalTaskError =
  this as? InternalTaskError ?: throw IllegalArgumentException("$this is not an internal task error")
