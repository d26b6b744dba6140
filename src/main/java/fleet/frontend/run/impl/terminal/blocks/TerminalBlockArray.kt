/*
 * Stores a sequence of terminal blocks in one flat IntArray, alongside a parallel array of
 * optional execution unit states. For each block the IntArray holds a pair of cumulative totals,
 * its end char offset and its end marker index, and then the raw values of all markers, whose
 * offsets are absolute to the whole array. Block starts are read from the previous block's end,
 * and markers are stored absolute but converted to block-relative on read. Edits such as concat,
 * split, replaceBlocks and replaceExecutionState return new instances, re-basing the ends and
 * marker values of any blocks that move. The terminalBlockArray function builds an instance by
 * feeding lengths and block-relative markers through the builder in order.
 */
package fleet.frontend.run.impl.terminal.blocks

import kotlin.math.min

// ints layout: (blockEnd, blockMarkersEnd) pairs for every block, followed by all raw markers
class TerminalBlockArray(
  val blockCount: Int,
  val executionUnitCount: Int,
  private val ints: IntArray,
  private val units: Array<ExecutionUnitState?>,
) {

  companion object {
    val EMPTY: TerminalBlockArray =
      TerminalBlockArray(0, 0, intArrayOf(), emptyArray())
  }

  /**
   * The total is the last block's cumulative end, or zero when there are no blocks.
   */
  val charCount: Int get() = if (blockCount == 0) 0 else blockEnd(blockCount - 1)

  val markerCount: Int get() = if (blockCount == 0) 0 else blockMarkersEnd(blockCount - 1)

  fun blockStart(blockIdx: Int): Int = if (blockIdx == 0) 0 else blockEnd(blockIdx - 1)

  fun blockEnd(blockIdx: Int): Int = ints[2 * blockIdx]

  fun blockCharCount(blockIdx: Int): Int = blockEnd(blockIdx) - blockStart(blockIdx)

  /**
   * Binary search for the first block whose end exceeds offset, keeping l below the answer and r
   * at or above it. For ends [3,7,10] and offset 5, m=0 moves l to 0 and m=1 moves r to 1, so the
   * result is 1. Offsets at or past charCount give the last block, and with no blocks the result
   * is -1.
   */
  fun blockIndexAtOffset(offset: Int): Int {
    var l = -1
    var r = blockCount - 1
    while (l + 1 < r) {
      val m = (l + r) / 2
      if (offset < blockEnd(m)) {
        r = m
      }
      else {
        l = m
      }
    }
    return r
  }

  fun blockMarkersStart(blockIdx: Int) = if (blockIdx == 0) 0 else blockMarkersEnd(blockIdx - 1)

  fun blockMarkersEnd(blockIdx: Int) = ints[2 * blockIdx + 1]

  fun blockMarkerCount(blockIdx: Int) = blockMarkersEnd(blockIdx) - blockMarkersStart(blockIdx)

  /**
   * The stored marker is absolute, so shifting it back by the block start makes it block-relative.
   */
  fun blockMarker(blockIdx: Int, markerIdx: Int): TerminalMarker =
    absoluteMarker(blockIdx, markerIdx).shift(-blockStart(blockIdx))

  fun absoluteMarker(blockIdx: Int, markerIdx: Int): TerminalMarker {
    require(blockIdx in 0 until blockCount) { "blockIdx out of bounds: $blockIdx !in [0, $blockCount)" }
    require(markerIdx in 0 until blockMarkerCount(blockIdx)) {
      "markerIndex out of bounds: $markerIdx !in [0, ${blockMarkerCount(blockIdx)})"
    }
    return rawMarker(blockMarkersStart(blockIdx) + markerIdx)
  }

  /**
   * Raw markers come after the 2*blockCount header ints.
   */
  private fun rawMarker(rawMarkerIdx: Int) = TerminalMarker(ints[2 * blockCount + rawMarkerIdx])

  fun executionUnit(blockIdx: Int): ExecutionUnitState? = units[blockIdx]

  /**
   * Walks the blocks counting non-null states and returns the block that holds the zero-based
   * executionUnitIdx-th unit, or the last block if that count is never reached.
   */
  fun blockWithExecutionUnit(executionUnitIdx: Int): Int {
    var executionUnits = -1
    for (i in 0 until blockCount) {
      if (executionUnit(i) != null) {
        executionUnits++
      }
      if (executionUnitIdx == executionUnits) {
        return i
      }
    }
    return blockCount - 1
  }

  fun replaceExecutionState(blockIndex: Int, newState: ExecutionUnitState?): TerminalBlockArray =
    if (units[blockIndex] != newState) {
      val newUnits = units.copyOf()
      newUnits[blockIndex] = newState
      // The count goes up by one if the new state is non-null and down by one if the old state was
      // non-null, so replacing a state with null lowers it by one.
      TerminalBlockArray(blockCount, executionUnitCount + (if (newState == null) 0 else 1) - (if (units[blockIndex] == null) 0 else 1), ints.copyOf(), newUnits)
    } else this

  fun saturateWithExecutionStates(executionStates: Array<ExecutionUnitState?>): TerminalBlockArray {
    require(executionStates.size == blockCount) {
      "Execution states array size must be equal to blockCount"
    }
    // The given array becomes the units array as is, and the count is taken from it.
    return TerminalBlockArray(blockCount, executionStates.count { it != null }, ints.copyOf(), executionStates)
  }

  fun concat(rhs: TerminalBlockArray): TerminalBlockArray {
    return when {
      blockCount == 0 -> rhs
      rhs.blockCount == 0 -> this
      else -> {
        val concatInts = IntArray(ints.size + rhs.ints.size)

        ints.copyInto(concatInts, 0, 0, 2 * blockCount)
        // This side's raw markers go after the combined header of both arrays.
        ints.copyInto(concatInts, 2 * (blockCount + rhs.blockCount), 2 * blockCount)

        // The rhs block and marker ends are rebased by this side's totals.
        val blockShift = blockEnd(blockCount - 1)
        val markerShift = blockMarkersEnd(blockCount - 1)
        for (i in 0 until rhs.blockCount) {
          concatInts[2 * blockCount + 2 * i] = rhs.ints[2 * i] + blockShift
          concatInts[2 * blockCount + 2 * i + 1] = rhs.ints[2 * i + 1] + markerShift
        }

        // Char shifts enter raw marker values multiplied by four (shl 2). Because i already counts
        // the rhs header, the destination index ints.size + i lands right after this side's
        // markers.
        val markerOffsetShift = charCount shl 2
        for (i in 2 * rhs.blockCount until rhs.ints.size) {
          concatInts[ints.size + i] = rhs.ints[i] + markerOffsetShift
        }
        TerminalBlockArray(blockCount + rhs.blockCount,
                           executionUnitCount + rhs.executionUnitCount,
                           concatInts, units + rhs.units)
      }
    }
  }

  /**
   * Cuts the array into chunks of at most maxChunkSize blocks, each rebased to start at char 0 and
   * marker 0. For example, 5 blocks with a maximum of 2 give chunks of 2, 2 and 1.
   */
  fun split(maxChunkSize: Int): List<TerminalBlockArray> {
    if (blockCount < maxChunkSize) {
      return listOf(this)
    }
    val result = mutableListOf<TerminalBlockArray>()
    var currentBlock = 0
    var currentMarker = 0
    while (currentBlock < blockCount) {
      val copyBlocksTo = min(blockCount, currentBlock + maxChunkSize)
      // When copyBlocksTo equals blockCount, this yields markerCount through the last block's end.
      val copyMarkersTo = blockMarkersStart(copyBlocksTo)
      val chunkSize = copyBlocksTo - currentBlock

      val newInts = IntArray(2 * chunkSize + (copyMarkersTo - currentMarker))
      val blockCharsOffset = blockStart(currentBlock)
      for (i in currentBlock until copyBlocksTo) {
        newInts[2 * (i - currentBlock)] = ints[2 * i] - blockCharsOffset
        newInts[2 * (i - currentBlock) + 1] = ints[2 * i + 1] - currentMarker
      }
      val markerCharsOffset = blockStart(currentBlock) shl 2
      for (i in currentMarker until copyMarkersTo) {
        newInts[2 * chunkSize + (i - currentMarker)] = ints[2 * blockCount + i] - markerCharsOffset
      }
      val newUnits = units.copyOfRange(currentBlock, currentBlock + chunkSize)

      result.add(TerminalBlockArray(chunkSize, newUnits.count { it != null }, newInts, newUnits))
      currentBlock = copyBlocksTo
      currentMarker = copyMarkersTo
    }
    return result
  }

  /**
   * Replaces the clamped range [fromIndex, toIndex) with blocks. If this array is empty or the
   * whole range is replaced, blocks itself is returned.
   */
  fun replaceBlocks(fromIndex: Int, toIndex: Int, blocks: TerminalBlockArray): TerminalBlockArray {
    val fromIdx = fromIndex.coerceIn(0, blockCount)
    val toIdx = toIndex.coerceIn(0, blockCount) // exclusive
    if (blockCount != 0 && (fromIdx != 0 || toIdx != blockCount)) {
      // Nothing is removed and nothing is inserted.
      if (fromIdx == toIdx && blocks.blockCount == 0) {
        return this
      }
      val blockToReplace = toIdx - fromIdx
      val markersToReplace = blockMarkersStart(toIdx) - blockMarkersStart(fromIdx)

      val newBlockCnt = blockCount - blockToReplace + blocks.blockCount
      val newMarkersCnt =
        blockMarkersStart(blockCount) - markersToReplace + blocks.blockMarkersStart(blocks.blockCount)

      val newInts = IntArray(2 * newBlockCnt + newMarkersCnt)
      this.ints.copyInto(newInts, 0, 0, 2 * fromIdx)
      // Prefix markers sit before the edit, so they are copied without shifting.
      this.ints.copyInto(newInts, 2 * newBlockCnt, 2 * blockCount, 2 * blockCount + blockMarkersStart(fromIdx))

      val tokensShift = blockStart(fromIdx)
      val tokensMarkerShift = blockMarkersStart(fromIdx)
      for (i in 0 until blocks.blockCount) {
        newInts[2 * (fromIdx + i)] = blocks.ints[2 * i] + tokensShift
        newInts[2 * (fromIdx + i) + 1] = blocks.ints[2 * i + 1] + tokensMarkerShift
      }

      // The suffix moves by inserted minus removed blocks, chars and markers. For example,
      // removing 2 blocks of 10 chars in total and inserting 1 block of 4 chars shifts suffix char
      // ends by -6 and block indexes by -1.
      val suffixBlockOffset = blocks.blockCount - blockToReplace
      val suffixTokensShift = blocks.blockStart(blocks.blockCount) - (blockStart(toIdx) - blockStart(fromIdx))
      val suffixTokensMarkersShift = blocks.blockMarkersStart(blocks.blockCount) - markersToReplace
      for (i in toIdx until blockCount) {
        newInts[2 * (i + suffixBlockOffset)] = this.ints[2 * i] + suffixTokensShift
        newInts[2 * (i + suffixBlockOffset) + 1] = this.ints[2 * i + 1] + suffixTokensMarkersShift
      }

      val markersDestinationOffset = 2 * newBlockCnt + blockMarkersStart(fromIdx)
      // The inserted markers are relative to the start of blocks, so they are shifted by the char
      // start of fromIdx, times four.
      val markersShift = blockStart(fromIdx) shl 2
      val blocksMarkerCount = blocks.markerCount
      for (i in 0 until blocksMarkerCount) {
        newInts[markersDestinationOffset + i] = blocks.rawMarker(i).value + markersShift
      }
      val suffixMarkersDestinationOffset =
        markersDestinationOffset + blocks.markerCount - blockMarkersStart(toIdx)
      val suffixMarkersShift = (blocks.charCount - (blockStart(toIdx) - blockStart(fromIdx))) shl 2
      for (i in blockMarkersStart(toIdx) until markerCount) {
        newInts[suffixMarkersDestinationOffset + i] = rawMarker(i).value + suffixMarkersShift
      }

      val newUnits = arrayOfNulls<ExecutionUnitState?>(newBlockCnt)
      this.units.copyInto(newUnits, 0, 0, fromIdx)
      blocks.units.copyInto(newUnits, fromIdx)
      this.units.copyInto(newUnits, fromIdx + blocks.blockCount, toIdx)
      // The count is either recomputed from newUnits or adjusted from the old count by the removed
      // and inserted non-null states.
      val newUnitsCount =
        if (newBlockCnt < blockToReplace) {
          newUnits.count { it != null }
        }
        else {
          executionUnitCount - (fromIdx until toIdx).count { units[it] != null } + blocks.executionUnitCount
        }
      return TerminalBlockArray(newBlockCnt, newUnitsCount, newInts, newUnits)
    }
    else {
      return blocks
    }
  }
}

/**
 * Collects the cumulative ends and absolute markers of each added block, then packs them into the
 * flat layout.
 */
fun terminalBlockArray(builder: TerminalBlockArrayBuilder.() -> Unit): TerminalBlockArray {
  val allBlocks = ArrayList<Int>()
  val allMarkers = ArrayList<Int>()
  val allUnits = ArrayList<ExecutionUnitState?>()
  builder(object : TerminalBlockArrayBuilder {
    var lastOffset: Int = 0

    override fun add(length: Int, state: ExecutionUnitState?, markers: Array<TerminalMarker>) {
      for (marker in markers) {
        // An offset equal to length is allowed, which places the marker at the block's end.
        require(marker.offset <= length) {
          "Marker offset cannot exceed block length: ${marker.offset} > $length"
        }
      }
      // Block-relative markers become absolute by shifting them by lastOffset, the total chars of
      // earlier blocks.
      allMarkers.addAll(markers.asSequence().map { it.shift(lastOffset).value }.toList())
      lastOffset += length
      allBlocks.add(lastOffset)
      // This records the cumulative marker end for this block.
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
