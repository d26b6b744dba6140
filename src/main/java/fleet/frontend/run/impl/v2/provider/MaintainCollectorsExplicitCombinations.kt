/*
 * Maps each explicit modifier combination's set of modifier kinds to the task or error it yields,
 * using allExplicitCombinations over the provided modifiers, the base task and the implicit kinds.
 * The top-level function builds the class and invokes it at once, so nothing is cached between
 * calls.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.TaskError
import fleet.frontend.run.api.v2.Task
import fleet.protocol.run.v2.TaskModifier
import fleet.protocol.run.v2.TaskModifierKind
import fleet.util.Either

/**
 * Maps every explicit modifier combination to the task it produces.
 */
internal class MaintainCollectorsExplicitCombinations(
  private val providedModifiers: Map<TaskModifier<*>, Either<*, TaskError>>,
  private val maybeTask: Any,
  private val implicitModifiers: Set<TaskModifierKind>,
) : () -> Map<Set<TaskModifierKind>, Either<Task<*>, TaskError>> {
  override fun invoke(): Map<Set<TaskModifierKind>, Either<Task<*>, TaskError>> {
    // associate keeps the last entry when two combinations report the same modifier set, so each
    // distinct set maps to exactly one result.
    return allExplicitCombinations(providedModifiers, maybeTask, implicitModifiers).associate {
      it.modifiers to it.task
    }
  }
}

/** The task of every explicit modifier combination. */
internal fun buildExplicitModifierCombinations(
  providedModifiers: Map<TaskModifier<*>, Either<*, TaskError>>,
  maybeTask: Either<Task<*>, TaskError>,
  implicitModifiers: Set<TaskModifierKind>,
): Map<Set<TaskModifierKind>, Either<Task<*>, TaskError>> =
  MaintainCollectorsExplicitCombinations(providedModifiers, maybeTask, implicitModifiers)()
