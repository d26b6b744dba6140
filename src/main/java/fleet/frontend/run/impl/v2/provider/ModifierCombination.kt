package fleet.frontend.run.impl.v2.provider

import fleet.protocol.run.v2.TaskModifierKind
import fleet.util.Either

/**
 * Data class, so two combinations are equal when modifiers and task match.
 */
private data class ModifierCombination(
  val modifiers: Set<TaskModifierKind>,
  val task: Either<*, *>,
)
