package fleet.frontend.run.impl.pty.model

import andel.rope.Rope
import kotlin.jvm.JvmInline

@JvmInline
value class PtyLines private constructor(private val rope: Rope<IntArray>) {
  val lineCount: Int
    get() {
      return rope.size(PtyLinesMonoid.LinesCountMetric)
    }

  val charCount: Int
    get() {
      return rope.size(PtyLinesMonoid.CharCountMetric)
    }

  fun view(): PtyLinesView {
    return mutable()
  }

  fun mutable(): MutablePtyLinesView {
    return MutablePtyLinesViewImpl(rope.cursor(Any()), lineCount, charCount)
  }

  companion object {
    /**
     * A single empty leaf, so both counts are 0.
     */
    val EMPTY = PtyLines(PtyLinesMonoid.ropeOf(listOf(IntArray(0))))

    /**
     * Each entry is one line's length, e.g. [3, 5] gives lineCount 2 and charCount 8.
     */
    fun fromLineLengths(lengths: List<Int>): PtyLines {
      return PtyLines(PtyLinesMonoid.ropeOf(listOf(lengths.toIntArray())))
    }
  }
}
