/*
 * Read-only interface over the terminal's block store: counts of blocks, chars and execution
 * states, lookups between block indices, char offsets and execution units, and a conversion to a
 * TerminalBlockStore paired with its text.
 */
package fleet.frontend.run.impl.terminal.blocks

import andel.text.Text

import kotlinx.collections.immutable.PersistentList

sealed interface TerminalBlockStoreView {
  val blockCount: Int
  val charCount: Int
  val executionStateCount: Int

  fun blockView(blockIndex: BlockIndex): TerminalBlockView

  fun blockStart(blockIndex: BlockIndex): Int
  fun blockEnd(blockIndex: BlockIndex): Int
  fun blockIndexAtOffset(offset: Int): BlockIndex

  fun blockWithExecutionState(executionUnitIdx: ExecutionUnitIndex): BlockIndex

  fun terminalBlockStore(
    text: Text,
    unmatchedStates: PersistentList<ExecutionUnitState>,
    screenLength: Int,
  ): TerminalBlockStore
}
