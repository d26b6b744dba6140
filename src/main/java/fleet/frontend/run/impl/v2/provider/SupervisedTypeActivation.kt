/*
 * Runs the activation hooks of a task type and of each of its modifiers inside one supervisor
 * scope that lives until the calling coroutine is cancelled.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.frontend.run.api.v2.TaskModifierEntity
import fleet.frontend.run.api.v2.TaskTypeEntity
import fleet.protocol.run.v2.TaskModifierKind
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.supervisorScope

private suspend fun supervisedTypeActivation(
  typeEntity: TaskTypeEntity,
  modifierEntities: Map<TaskModifierKind, TaskModifierEntity>,
) {
  // The supervisor scope keeps one failing child coroutine launched by a hook from cancelling the
  // others or the scope itself.
  supervisorScope {
    // The type and all its modifiers share one scope wrapper, so anything they launch is cancelled
    // together.
    val scope = TaskTypeScopeImpl(this)
    typeEntity.onActivate?.let { it(scope) }
    for (entity in modifierEntities.values) {
      entity.onActivate?.let { it(scope) }
    }
    // Suspends until cancelled, keeping the scope and its children alive; the function never
    // returns normally.
    awaitCancellation()
  }
}

/** Runs the activation hooks of the task type and its modifiers while the type has tasks. */
internal suspend fun launchTypeCollector(
  typeEntity: TaskTypeEntity,
  modifierEntities: Map<TaskModifierKind, TaskModifierEntity>,
) {
  supervisedTypeActivation(typeEntity, modifierEntities)
}
