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
  /**
   * Returns the first marker of that type, or MarkerIndex.NOT_FOUND if there is none.
   */
  fun markerIndexOf(type: ShellMarker): MarkerIndex
}
