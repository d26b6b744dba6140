/*
 * Wraps a map from explicit modifier sets to run-task states, checking at construction that it has
 * an entry for no modifiers and one key containing every other key, and exposes those two entries.
 */
package fleet.frontend.run.impl.v2.provider

import fleet.frontend.run.api.v2.internal.RunTaskState
import fleet.frontend.run.api.v2.internal.TaskModifiersToStateMap
import fleet.protocol.run.v2.TaskModifierKind

internal class TaskModifiersToStateMapImpl(val delegate: Map<Set<TaskModifierKind>, RunTaskState>) :
  TaskModifiersToStateMap, Map<Set<TaskModifierKind>, RunTaskState> by delegate {
  init {
    require(emptySet<TaskModifierKind>() in delegate) {
      "Run task map should contains regular value"
    }
    // The empty-set check above ensures maxBy has a key to pick; with keys {}, {A} and {A,B}, it
    // picks {A,B}, which contains them all.
    val maxKey = delegate.keys.maxBy(Set<TaskModifierKind>::size)
    require(delegate.keys.all { maxKey.containsAll(it) }) {
      "Run task map should contain union key with all possible modifiers"
    }
  }

  override val noExplicitModifiersValue: RunTaskState get() = delegate.getValue(emptySet())

  /**
   * This is recomputed on each read, and the init check makes it the union of all keys.
   */
  override val allPossibleExplicitModifiers: Set<TaskModifierKind>
    get() = keys.maxBy(Set<TaskModifierKind>::size)

  override fun toString(): String {
    return delegate.toString()
  }
}
