package fleet.frontend.run.impl.terminal.blocks

interface MutableTerminalBlockStoreView : TerminalBlockStoreView {
  fun replaceBlocks(
    from: BlockIndex,
    to: BlockIndex,
    newBlocks: TerminalBlockArray,
  )

  /**
   * Addressed by the block, like the bounds replaceBlocks takes; newState may be null.
   */
  fun replaceExecutionState(
    blockIndex: BlockIndex,
    newState: ExecutionUnitState?,
  )
}
