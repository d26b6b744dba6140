package fleet.frontend.run.impl.v2.provider

import fleet.common.run.api.v2.TaskError
import fleet.frontend.run.api.v2.Task
import fleet.protocol.run.v2.TaskModifierKind
import fleet.util.Either
import fleet.frontend.run.api.v2.TaskImpl
import fleet.protocol.run.v2.TaskModifier
import fleet.util.flatMap
import fleet.util.map

/**
 * Data class, so two combinations are equal when modifiers and task match.
 */
internal data class ModifierCombination(
  val modifiers: Set<TaskModifierKind>,
  val task: Either<Task<*>, TaskError>,
)

/**
 * Every set of the provided explicit modifiers (the empty one first), each with the task that has
 * the implicit modifiers and that set applied; a modifier that failed fails its combinations.
 */
@Suppress("UNCHECKED_CAST")
internal fun allExplicitCombinations(
  providedModifiers: Map<TaskModifier<*>, Either<*, TaskError>>,
  maybeTask: Any,
  implicitModifiers: Set<TaskModifierKind>,
): List<ModifierCombination> {
  val (implicit, explicit) = providedModifiers.keys.partition { it.kind in implicitModifiers }
  val subsets = explicit.fold(listOf(emptyList<TaskModifier<*>>())) { acc, modifier -> acc + acc.map { it + modifier } }
  return subsets.map { subset ->
    val task = (implicit + subset).fold(maybeTask as Either<Task<*>, TaskError>) { acc, modifier ->
      acc.flatMap { task ->
        (providedModifiers.getValue(modifier) as Either<Any, TaskError>).map { value ->
          (task as TaskImpl<*>).withModifier(modifier as TaskModifier<Any>, value)
        }
      }
    }
    ModifierCombination(subset.mapTo(HashSet()) { it.kind }, task)
  }
}
