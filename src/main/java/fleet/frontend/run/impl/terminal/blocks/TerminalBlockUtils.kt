/*
 * Small helpers for the block store: Int wrappers, arithmetic and Int comparison on BlockIndex,
 * ExecutionUnitIndex and MarkerIndex, emptiness checks and marker copying for block arrays.
 * deletePrefix trims the start of a mutable store using only its lookup methods and replaceBlocks.
 */
package fleet.frontend.run.impl.terminal.blocks

val Int.blockIndex: BlockIndex get() = BlockIndex(this)
val Int.executionUnitIndex: ExecutionUnitIndex get() = ExecutionUnitIndex(this)
val Int.markerIndex: MarkerIndex get() = MarkerIndex(this)

operator fun BlockIndex.plus(rhs: Int): BlockIndex = BlockIndex(value + rhs)
operator fun ExecutionUnitIndex.plus(rhs: Int): ExecutionUnitIndex = ExecutionUnitIndex(value + rhs)
operator fun MarkerIndex.plus(rhs: Int): MarkerIndex = MarkerIndex(value + rhs)
operator fun BlockIndex.minus(rhs: Int): BlockIndex = BlockIndex(value - rhs)
operator fun ExecutionUnitIndex.minus(rhs: Int): ExecutionUnitIndex = ExecutionUnitIndex(value - rhs)
operator fun MarkerIndex.minus(rhs: Int): MarkerIndex = MarkerIndex(value - rhs)

operator fun BlockIndex.compareTo(rhs: Int): Int = value.compareTo(rhs)
operator fun ExecutionUnitIndex.compareTo(rhs: Int): Int = value.compareTo(rhs)
operator fun MarkerIndex.compareTo(rhs: Int): Int = value.compareTo(rhs)

/**
 * Removes the first charsToRemove chars. Zero or a negative count does nothing, and a count of at
 * least charCount empties the store.
 */
fun MutableTerminalBlockStoreView.deletePrefix(charsToRemove: Int) {
  if (charsToRemove <= 0) return
  if (charsToRemove >= charCount) {
    replaceBlocks(BlockIndex(0), BlockIndex(blockCount), TerminalBlockArray.EMPTY)
    return
  }
  val blockIdx = blockIndexAtOffset(charsToRemove)
  val blockEnd = blockEnd(blockIdx)
  // When the cut falls on the found block's end, blocks 0 through that block are removed whole.
  if (charsToRemove == blockEnd) {
    replaceBlocks(BlockIndex(0), blockIdx + 1, TerminalBlockArray.EMPTY)
  }
  else {
    // The cut falls inside a block: keep its tail with the markers that survive the cut.
    val view = blockView(blockIdx)
    val markers = mutableListOf<TerminalMarker>().apply {
      repeat(view.markersCount) { markerIdx ->
        val marker = view.absoluteMarker(MarkerIndex(markerIdx))
        // Example: with blocks of 4 and 6 chars and charsToRemove=6, the lookup finds block 1,
        // which ends at 10. Markers at offset 6 or later are kept and shifted left by 6, and
        // earlier ones are dropped.
        if (marker.offset >= charsToRemove) {
          add(marker.shift(-charsToRemove))
        }
      }
    }
    replaceBlocks(from = BlockIndex(0),
                  to = blockIdx + 1,
                  newBlocks = terminalBlockArray {
                    // In that example the rebuilt block is 10 - 6 = 4 chars long and keeps the
                    // original block's execution state.
                    add(blockEnd - charsToRemove,
                        view.relatedState,
                        markers.toTypedArray())
                  })
  }
}

val TerminalBlockArray.isEmpty: Boolean get() = blockCount == 0
val TerminalBlockArray.isNotEmpty: Boolean get() = blockCount > 0

/**
 * The markers come from absoluteMarker, so for views taken from a store they include the leaf's
 * start offset.
 */
fun TerminalBlockView.absoluteMarkersArray(): Array<TerminalMarker> =
  Array(markersCount) {
    absoluteMarker(MarkerIndex(it))
  }

fun TerminalBlockArray.absoluteMarkersArray(blockIdx: Int): Array<TerminalMarker>
  = blockView(blockIdx).absoluteMarkersArray()

fun TerminalBlockView.blockMarkersArray(): Array<TerminalMarker> =
  Array(markersCount) {
    blockMarker(MarkerIndex(it))
  }

fun TerminalBlockArray.blockMarkersArray(blockIdx: Int): Array<TerminalMarker>
  = blockView(blockIdx).blockMarkersArray()
