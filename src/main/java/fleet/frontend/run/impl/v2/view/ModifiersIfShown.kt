/*
 * Maps the modifiers picked by a click to themselves when the popup is to be shown, and to null
 * when it is hidden.
 */
package fleet.frontend.run.impl.v2.view

import fleet.protocol.run.v2.TaskModifierKind

private object ModifiersIfShown :
  Function2<Set<TaskModifierKind>?, Boolean, Set<TaskModifierKind>?> {

  override fun invoke(
    clickSelectedModifiers: Set<TaskModifierKind>?,
    newShown: Boolean,
  ): Set<TaskModifierKind>? = if (newShown) clickSelectedModifiers else null
}
