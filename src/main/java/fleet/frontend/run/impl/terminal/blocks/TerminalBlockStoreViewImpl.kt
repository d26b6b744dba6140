/*
 * Keeps one cursor into a rope of TerminalBlockArray leaves and serves each lookup and edit by
 * scanning that cursor along the block, char or execution-unit metric, then turning the index into
 * a position inside the found leaf. Each call stores the moved cursor, so the next lookup starts
 * from where the last one ended. Edits replace leaves through the cursor and update the three
 * cached counts. terminalBlockStore checks the char count against the text before building a rope
 * from the cursor.
 */
package fleet.frontend.run.impl.terminal.blocks

import andel.rope.Metric
import andel.text.Text

import kotlinx.collections.immutable.PersistentList

import kotlin.math.min

internal class TerminalBlockStoreViewImpl(
  override var charCount: Int,
  override var blockCount: Int,
  override var executionStateCount: Int,
  private var cursor: TerminalBlockCursor,
) : MutableTerminalBlockStoreView {
  // Scans the cached cursor to the given position and keeps it for the following lookups.
  private fun moveTo(metric: Metric, index: Int): TerminalBlockCursor {
    return cursor.scan(metric, index).also { this.cursor = it }
  }

  override fun replaceBlocks(
    from: BlockIndex,
    to: BlockIndex,
    newBlocks: TerminalBlockArray,
  ) {
    // The cursor lands on the leaf holding block `from`. newBlocks are inserted into that leaf
    // only, and any part of the range past its end is removed by the loop below.
    val cur = moveTo(TerminalBlockMonoid.blockCountMetric, from.value)
    val blocks = cur.blocks
    val leafStartTerminalBlockIndex = cur.startTerminalBlockIndex
    val count = to.value - from.value

    // Example: from=5, to=12 and a leaf starting at block 3 with 6 blocks give leafFrom=2 and
    // leafTo=min(6, 9)=6, so 4 blocks are replaced here and 3 remain for the next leaf.
    val leafFrom = from.value - leafStartTerminalBlockIndex
    val leafTo = min(blocks.blockCount, count + leafFrom)
    val tokensPrime = blocks.replaceBlocks(leafFrom, leafTo, newBlocks)

    val replaced = leafTo - leafFrom
    // The same owner object is passed to every replace, next and rope call of this edit.
    val owner = Any()
    var cursor = cur.cursor.replace(owner, tokensPrime).asTerminalBlockCursor()

    // The replaced range may span several leaves: drop the rest of it from the following ones.
    var remaining = count - replaced
    while (remaining > 0) {
      val next = requireNotNull(cursor.next(owner)) { "Unexpected end of a cursor" }
      val toIndex = minOf(remaining, next.blocks.blockCount)
      val leafPrime = next.blocks.replaceBlocks(0,
                                                toIndex,
                                                TerminalBlockArray.EMPTY)
      cursor = next.cursor.replace(owner, leafPrime).asTerminalBlockCursor()
      remaining -= toIndex
    }

    // The counts are read again from the rebuilt rope rather than adjusted, because the removed
    // blocks may carry chars and execution units from several leaves.
    val newRope = cursor.cursor.rope(owner)
    blockCount = newRope.size(TerminalBlockMonoid.blockCountMetric)
    charCount = newRope.size(TerminalBlockMonoid.charCountMetric)
    executionStateCount = newRope.size(TerminalBlockMonoid.executionUnitCountMetric)
    this.cursor = cursor
  }

  override fun replaceExecutionState(blockIndex: BlockIndex, newState: ExecutionUnitState?) {
    val cur = moveTo(TerminalBlockMonoid.blockCountMetric, blockIndex.value)
    val idxInArray = blockIndex.value - cur.startTerminalBlockIndex
    val old = cur.blocks
    // An unchanged state returns early and leaves the cursor and the count untouched.
    if (old.executionUnit(idxInArray) == newState) return
    val array = old.replaceExecutionState(idxInArray, newState)
    cursor = cur.cursor.replace(Any(), array).asTerminalBlockCursor()
    // Only the changed leaf is compared, so the total moves by that leaf's change in
    // execution-unit count.
    executionStateCount += array.executionUnitCount - old.executionUnitCount
  }

  override fun blockView(blockIndex: BlockIndex): TerminalBlockView {
    val cur = moveTo(TerminalBlockMonoid.blockCountMetric, blockIndex.value)
    return TerminalBlockViewImpl(
      array = cur.blocks,
      blockIndex = blockIndex,
      inArrayBlockIndex = blockIndex.value - cur.startTerminalBlockIndex,
      arrayStartOffset = cur.startOffset)
  }

  override fun blockIndexAtOffset(offset: Int): BlockIndex {
    val cur = moveTo(TerminalBlockMonoid.charCountMetric, offset)
    // The scan by char metric finds the leaf containing the offset. The offset is made local to
    // that leaf, and the leaf's answer is made global again by adding the leaf's first block
    // index.
    val offsetInArray = offset - cur.startOffset
    return (cur.startTerminalBlockIndex + cur.blocks.blockIndexAtOffset(offsetInArray)).blockIndex
  }

  override fun blockStart(blockIndex: BlockIndex): Int {
    val cur = moveTo(TerminalBlockMonoid.blockCountMetric, blockIndex.value)
    val idxInArray = blockIndex.value - cur.startTerminalBlockIndex
    return cur.startOffset + cur.blocks.blockStart(idxInArray)
  }

  override fun blockEnd(blockIndex: BlockIndex): Int {
    val cur = moveTo(TerminalBlockMonoid.blockCountMetric, blockIndex.value)
    val idxInArray = blockIndex.value - cur.startTerminalBlockIndex
    return cur.startOffset + cur.blocks.blockEnd(idxInArray)
  }

  override fun blockWithExecutionState(executionUnitIdx: ExecutionUnitIndex): BlockIndex {
    val cur = moveTo(TerminalBlockMonoid.executionUnitCountMetric, executionUnitIdx.value)
    // Execution units are counted along their own metric, so the index is made local to the leaf
    // before asking which block holds it.
    val idxInArray = executionUnitIdx.value - cur.startExecutionUnit
    return (cur.startTerminalBlockIndex + cur.blocks.blockWithExecutionUnit(idxInArray)).blockIndex
  }


  override fun terminalBlockStore(
    text: Text,
    unmatchedStates: PersistentList<ExecutionUnitState>,
    screenLength: Int,
  ): TerminalBlockStore {
    // The store must match its text char for char. The screen part may cover anything from none of
    // it to all of it, so both screenLength 0 and screenLength charCount pass.
    require(charCount.toLong() == text.charCount) {
      "TerminalBlockStore and Text size not match: $charCount != ${text.charCount}"
    }
    require(screenLength in 0..charCount) { "Screen length cannot exceed text length: $screenLength !in [0, $charCount]" }
    val rope = cursor.cursor.rope(Any())
    assert(rope.size(TerminalBlockMonoid.charCountMetric) == charCount)
    return TerminalBlockStore(
      rope,
      text,
      unmatchedStates,
      screenLength,
    )
  }
}
