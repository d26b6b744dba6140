/*
 * Declares a read-only view of one block, plus helpers that build such views over a bare
 * TerminalBlockArray and read a view's start and end.
 */
package fleet.frontend.run.impl.terminal.blocks

import fleet.api.exec.ShellMarker

@Suppress("unused")
interface TerminalBlockView {
  val blockIndex: BlockIndex
  val charCount: Int
  val relatedState: ExecutionUnitState?
  val markersCount: Int

  fun blockMarker(markerIndex: MarkerIndex): TerminalMarker

  fun absoluteMarker(markerIndex: MarkerIndex): TerminalMarker
  fun markerIndexOf(type: ShellMarker): MarkerIndex
}

/**
 * With a start offset of 0, positions from this view are relative to the array's start, and the
 * block index equals the position in the array.
 */
fun TerminalBlockArray.blockView(blockIdx: Int): TerminalBlockView {
  return TerminalBlockViewImpl(array = this,
                               blockIndex = BlockIndex(blockIdx),
                               inArrayBlockIndex = blockIdx,
                               arrayStartOffset = 0)
}

/**
 * These casts throw ClassCastException for any view that is not a TerminalBlockViewImpl.
 */
val TerminalBlockView.blockStart: Int get() = (this as TerminalBlockViewImpl).blockStart
val TerminalBlockView.blockEnd: Int get() = (this as TerminalBlockViewImpl).blockEnd
