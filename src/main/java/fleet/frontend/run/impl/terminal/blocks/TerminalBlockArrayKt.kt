@file:JvmName("TerminalBlockArrayKt")

package fleet.frontend.run.impl.terminal.blocks

/**
 * Builds the array in the layout TerminalBlockArray reads: cumulative (blockEnd, blockMarkersEnd)
 * pairs followed by all markers.
 */
fun terminalBlockArray(builder: TerminalBlockArrayBuilder.() -> Unit): TerminalBlockArray {
  val allBlocks = ArrayList<Int>()
  val allMarkers = ArrayList<Int>()
  val allUnits = ArrayList<ExecutionUnitState?>()
  builder(object : TerminalBlockArrayBuilder {
    var lastOffset: Int = 0

    override fun add(length: Int, state: ExecutionUnitState?, markers: Array<TerminalMarker>) {
      for (marker in markers) {
        require(marker.offset <= length) {
          "Marker offset cannot exceed block length: ${marker.offset} > $length"
        }
      }
      // Moves markers to absolute offsets using lastOffset, the total length of the earlier
      // blocks.
      allMarkers.addAll(markers.asSequence().map { it.shift(lastOffset).value }.toList())
      lastOffset += length
      allBlocks.add(lastOffset)
      // Cumulative marker count, so the next block's markers start here.
      allBlocks.add(allMarkers.size)
      allUnits.add(state)
    }
  })
  val blockCount = allBlocks.size / 2
  val executionUnitCount = allUnits.count { it != null }
  val ints = allBlocks.toIntArray() + allMarkers.toIntArray()
  val states = allUnits.toTypedArray()
  return TerminalBlockArray(blockCount, executionUnitCount, ints, states)
}
