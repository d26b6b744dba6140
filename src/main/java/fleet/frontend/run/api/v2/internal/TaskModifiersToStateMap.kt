/*
 * Maps each set of explicitly chosen modifiers to the resulting task state. The identifier,
 * presentation and implicit modifiers are all read from the state with no explicit modifiers,
 * which serves as the baseline entry.
 */
package fleet.frontend.run.api.v2.internal

import fleet.common.run.api.v2.TaskIdentifier
import fleet.common.run.api.v2.TaskPresentation
import fleet.protocol.run.v2.TaskModifierKind

interface TaskModifiersToStateMap : Map<Set<TaskModifierKind>, RunTaskState> {
  val noExplicitModifiersValue: RunTaskState

  val allPossibleExplicitModifiers: Set<TaskModifierKind>

  val taskIdentifier: TaskIdentifier get() = noExplicitModifiersValue.id

  val presentation: TaskPresentation get() = noExplicitModifiersValue.presentation

  val implicitModifiers: Set<TaskModifierKind>
    get() = noExplicitModifiersValue.implicitModifiers
}
