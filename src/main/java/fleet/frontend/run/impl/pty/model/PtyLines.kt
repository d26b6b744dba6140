/*
 * Wraps a rope of line-length arrays, so line and character totals come from the rope's summed
 * metrics without a scan. Views are cursors over that rope.
 */
package fleet.frontend.run.impl.pty.model

import andel.rope.Rope
import kotlin.jvm.JvmInline

@JvmInline
value class PtyLines internal constructor(private val rope: Rope<IntArray>) {
  val lineCount: Int
    get() {
      return rope.size(PtyLinesMonoid.linesCountMetric)
    }

  val charCount: Int
    get() {
      return rope.size(PtyLinesMonoid.charCountMetric)
    }

  fun view(): PtyLinesView {
    return mutable()
  }

  internal fun mutable(): MutablePtyLinesView {
    return MutablePtyLinesViewImpl(rope.cursor(Any()), lineCount, charCount)
  }

  companion object {
    /**
     * A single empty leaf, so both counts are 0.
     */
    val EMPTY = PtyLines(PtyLinesMonoid.ropeOf(listOf(IntArray(0))))

    /**
     * The whole list goes into one leaf, e.g. [3, 0, 5] gives 3 lines and 8 chars.
     */
    fun fromLineLengths(lengths: List<Int>): PtyLines {
      return PtyLines(PtyLinesMonoid.ropeOf(listOf(lengths.toIntArray())))
    }
  }
}
