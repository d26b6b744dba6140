/*
 * Describes how TerminalBlockArray leaves behave in a rope. Each leaf is measured as four summed
 * counts. Adjacent leaves merge by concatenation, and leaves are split toward 24 blocks each.
 */
package fleet.frontend.run.impl.terminal.blocks

import andel.rope.Metrics
import andel.rope.Monoid

private const val MAX_LEAF_SIZE = 32

internal object TerminalBlockMonoid : Monoid<TerminalBlockArray>(MAX_LEAF_SIZE) {
  /**
   * Each sumMetric call claims the next slot of the array that measure returns, so this
   * declaration order decides which count each metric reads.
   */
  val charCountMetric = sumMetric()
  val markerCountMetric = sumMetric()
  val blockCountMetric = sumMetric()
  val executionUnitCountMetric = sumMetric()

  private const val DESIRED_LEAF_SIZE = 24

  override fun measure(data: TerminalBlockArray): Metrics {
    return Metrics(intArrayOf(
      data.charCount, // order should match order in metric definitions
      data.markerCount,
      data.blockCount,
      data.executionUnitCount
    ))
  }

  /**
   * Leaf size is counted in blocks, so both the leaf-size limit passed to Monoid and the split
   * target are numbers of blocks, not characters.
   */
  override fun leafSize(leaf: TerminalBlockArray): Int {
    return leaf.blockCount
  }

  override fun merge(leafData1: TerminalBlockArray, leafData2: TerminalBlockArray): TerminalBlockArray {
    return leafData1.concat(leafData2)
  }

  override fun split(leaf: TerminalBlockArray): List<TerminalBlockArray> {
    return leaf.split(DESIRED_LEAF_SIZE)
  }
}
