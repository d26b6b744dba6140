/*
 * Wraps a rope cursor that sits on one leaf of terminal blocks, and caches that leaf's start and
 * end positions under the block-count, character-count and execution-unit metrics. scan uses these
 * cached half-open ranges to answer lookups that land inside the current leaf without touching the
 * rope. Otherwise it asks the rope cursor to move, and builds a new wrapper through
 * asTerminalBlockCursor only when the rope cursor actually changed.
 */
package fleet.frontend.run.impl.terminal.blocks

import andel.rope.Metric
import andel.rope.Rope

internal data class TerminalBlockCursor(val cursor: Rope.Cursor<TerminalBlockArray>,
                                        val startOffset: Int,
                                        val endOffset: Int,
                                        val startTerminalBlockIndex: Int,
                                        val endTerminalBlockIndex: Int,
                                        val startExecutionUnit: Int,
                                        val endExecutionUnit: Int,
                                        val blocks: TerminalBlockArray) {
  fun next(owner: Any?): TerminalBlockCursor? = cursor.next(owner)?.asTerminalBlockCursor()
  fun scan(metric: Metric, value: Int): TerminalBlockCursor {
    // Ranges are half-open: a leaf holding blocks 10 through 13 has start 10 and end 14, so a
    // value of 13 returns this wrapper and 14 goes to the rope.
    return if (metric == TerminalBlockMonoid.blockCountMetric && startTerminalBlockIndex <= value && value < endTerminalBlockIndex) {
      this
    }
    else if (metric == TerminalBlockMonoid.charCountMetric && startOffset <= value && value < endOffset) {
      this
    }
    else if (metric == TerminalBlockMonoid.executionUnitCountMetric && startExecutionUnit <= value && value < endExecutionUnit) {
      this
    }
    else {
      // When the rope scan returns the same cursor instance, the current wrapper is kept, so the
      // bounds are not measured again.
      cursor.scan(Any(), metric, value).let { updatedCursor ->
        if (updatedCursor === cursor) {
          this
        }
        else {
          updatedCursor.asTerminalBlockCursor()
        }
      }
    }
  }
}

/**
 * Each end is the leaf's start location plus its size in that metric: a leaf at character 100 with
 * length 40 gets offsets 100 until 140. The marker count is not cached.
 */
internal fun Rope.Cursor<TerminalBlockArray>.asTerminalBlockCursor(): TerminalBlockCursor {
  val cursor = this
  val startTerminalBlockIndex = cursor.location(TerminalBlockMonoid.blockCountMetric)
  val startOffset = cursor.location(TerminalBlockMonoid.charCountMetric)
  val startExecutionUnit = cursor.location(TerminalBlockMonoid.executionUnitCountMetric)
  val size = cursor.size(TerminalBlockMonoid.blockCountMetric)
  val length = cursor.size(TerminalBlockMonoid.charCountMetric)
  return TerminalBlockCursor(cursor,
                             startOffset,
                             startOffset + length,
                             startTerminalBlockIndex,
                             startTerminalBlockIndex + size,
                             startExecutionUnit,
                             startExecutionUnit + cursor.size(TerminalBlockMonoid.executionUnitCountMetric),
                             cursor.element)
}
