@file:JvmName("TerminalBlockViewKt")

package fleet.frontend.run.impl.terminal.blocks

/**
 * The start offset is 0, so offsets from this view are relative to the array.
 */
fun TerminalBlockArray.blockView(blockIdx: Int): TerminalBlockView {
  return TerminalBlockViewImpl(array = this,
                               blockIndex = BlockIndex(blockIdx),
                               inArrayBlockIndex = blockIdx,
                               arrayStartOffset = 0)
}

/**
 * This cast fails for any TerminalBlockView that is not a TerminalBlockViewImpl.
 */
val TerminalBlockView.blockStart: Int get() = (this as TerminalBlockViewImpl).blockStart
val TerminalBlockView.blockEnd: Int get() = (this as TerminalBlockViewImpl).blockEnd
