/*
 * Immutable task that keeps its modifiers and their values in two persistent maps keyed by
 * modifier kind; withModifier returns an updated copy.
 */
package fleet.frontend.run.api.v2

import fleet.protocol.run.v2.TaskModifier
import fleet.protocol.run.v2.TaskModifierKind
import fleet.protocol.run.v2.TaskType

import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf

internal data class TaskImpl<T>(
  override val type: TaskType<T>,
  override val params: T,
  internal val taskModifiers: PersistentMap<TaskModifierKind, TaskModifier<*>> = persistentMapOf(),
  internal val taskModifierValues: PersistentMap<TaskModifierKind, Any> = persistentMapOf(),
) : Task<T> {
  override val modifiers: Set<TaskModifier<*>> get() = taskModifiers.values.toSet()

  /**
   * Looks up by kind only, and the cast is unchecked, so it relies on withModifier storing a value
   * of type M for that kind.
   */
  @Suppress("UNCHECKED_CAST")
  override fun <M : Any> get(modifier: TaskModifier<M>): M? =
    taskModifierValues[modifier.kind] as M

  /**
   * Adding a second modifier of the same kind replaces both the earlier modifier and its value.
   */
  fun <M : Any> withModifier(modifier: TaskModifier<M>, value: M): TaskImpl<T> =
    copy(
      taskModifiers = taskModifiers.put(modifier.kind, modifier),
      taskModifierValues = taskModifierValues.put(modifier.kind, value)
    )
}
