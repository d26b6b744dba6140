/*
 * Exposes the delayed-launch modifier state as a function: each call ignores its argument and
 * reads the state's value at that moment.
 */
package fleet.frontend.run.impl.v2.view

import androidx.compose.runtime.MutableState
import fleet.protocol.run.v2.TaskModifierKind

internal class CurrentDelayedLaunchModifiers(val delayedLaunchSingleTaskForModifiersState: MutableState<Set<TaskModifierKind>?>) :
  Function1<Set<TaskModifierKind>?, Set<TaskModifierKind>?> {

  override fun invoke(it: Set<TaskModifierKind>?): Set<TaskModifierKind>? =
    delayedLaunchSingleTaskForModifiersState.value
}
