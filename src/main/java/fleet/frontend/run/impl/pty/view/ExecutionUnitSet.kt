/*
 * Wraps an optional persistent set of execution unit indices in an inline value.
 */
package fleet.frontend.run.impl.pty.view

import fleet.frontend.run.impl.terminal.blocks.ExecutionUnitIndex

import kotlinx.collections.immutable.PersistentSet

@JvmInline
value class ExecutionUnitSet(private val indices: PersistentSet<ExecutionUnitIndex>?) {
  companion object {
    /**
     * A null set stands for every unit.
     */
    val ALL = ExecutionUnitSet(indices = null)
  }
}
