/*
 * Views one block of a TerminalBlockArray by its position in that array and reads each property
 * from the array on every access. Block start, block end and absolute markers are shifted by
 * arrayStartOffset, the array's start within the whole store. blockMarker returns what the array
 * holds without that shift.
 */
package fleet.frontend.run.impl.terminal.blocks

import fleet.api.exec.ShellMarker

internal class TerminalBlockViewImpl(
  private val array: TerminalBlockArray,
  override val blockIndex: BlockIndex,
  private val inArrayBlockIndex: Int,
  private val arrayStartOffset: Int,
) : TerminalBlockView {
  override val charCount: Int
    get() = array.blockCharCount(inArrayBlockIndex)

  override val relatedState: ExecutionUnitState?
    get() = array.executionUnit(inArrayBlockIndex)

  override val markersCount: Int
    get() = array.blockMarkerCount(inArrayBlockIndex)

  val blockStart: Int
    get() = array.blockStart(inArrayBlockIndex) + arrayStartOffset

  val blockEnd: Int
    get() = array.blockEnd(inArrayBlockIndex) + arrayStartOffset

  override fun blockMarker(markerIndex: MarkerIndex): TerminalMarker {
    return array.blockMarker(inArrayBlockIndex, markerIndex.value)
  }

  override fun absoluteMarker(markerIndex: MarkerIndex): TerminalMarker {
    return array.absoluteMarker(inArrayBlockIndex, markerIndex.value).shift(arrayStartOffset)
  }

  /**
   * Scans the markers in order and returns the index of the first one of the given type, or
   * MarkerIndex.NOT_FOUND when none matches.
   */
  override fun markerIndexOf(type: ShellMarker): MarkerIndex {
    for (i in 0 until markersCount) {
      if (blockMarker(MarkerIndex(i)).type == type) return MarkerIndex(i)
    }
    return MarkerIndex.NOT_FOUND
  }
}
