/*
 * Rope monoid whose leaves are arrays of line lengths, one element per line.
 */
package fleet.frontend.run.impl.pty.model

import andel.rope.Metrics
import andel.rope.Monoid
import andel.util.chunked

object PtyLinesMonoid : Monoid<IntArray>(leafFactor = 64) {
  val linesCountMetric = sumMetric()
  val charCountMetric = sumMetric()

  private const val MAX_LEAF_SIZE = 64
  private const val DESIRED_LEAF_SIZE = 48

  /**
   * Order follows the metrics declared above: line count, then chars, e.g. [3, 5] measures 2 lines
   * and 8 chars.
   */
  override fun measure(data: IntArray): Metrics {
    return Metrics(data.size, data.sum())
  }

  override fun leafSize(leaf: IntArray): Int {
    return leaf.size
  }

  override fun merge(leafData1: IntArray, leafData2: IntArray): IntArray {
    return leafData1 + leafData2
  }

  override fun split(leaf: IntArray): List<IntArray> {
    // Chunks of 48 lengths, e.g. 100 lengths become 48, 48 and 4.
    return leaf.chunked(DESIRED_LEAF_SIZE)
  }
}
