package fleet.frontend.run.impl.terminal.blocks

interface MutableTerminalBlockStoreView : TerminalBlockStoreView {
  fun replaceBlocks(
    from: SessionUnitIndex,
    to: SessionUnitIndex,
    newBlocks: TerminalBlockArray,
  )

  /**
   * Addressed by ExecutionUnitIndex rather than the SessionUnitIndex bounds replaceBlocks takes;
   * newState may be null.
   */
  fun replaceExecutionState(
    blockIndex: ExecutionUnitIndex,
    newState: ExecutionUnitState?,
  )
}
