/*
 * Keeps per-line character counts in a rope of IntArray leaves and maps between line numbers and
 * character offsets. Every query and edit moves the shared cursor field through moveTo, so reads
 * reposition it as a side effect. replaceLines rebuilds the leaf at the edit point, empties leaves
 * wholly inside the removed range, then recomputes lineCount and charCount from the rope.
 */
package fleet.frontend.run.impl.pty.model

import andel.rope.Metric
import andel.rope.Rope
import andel.text.LineNumber
import andel.text.line

internal class MutablePtyLinesViewImpl(private var cursor: Rope.Cursor<IntArray>,
                              override var lineCount: Int,
                              override var charCount: Int,
) : MutablePtyLinesView {
  override fun lineStartOffset(lineNumber: LineNumber): Int {
    val cursor = moveTo(metricThis = PtyLinesMonoid.linesCountMetric, metricOther = lineNumber.line)
    var result = cursor.location(PtyLinesMonoid.charCountMetric)
    for (i in 0 until (lineNumber.line - cursor.location(PtyLinesMonoid.linesCountMetric))) {
      result += cursor.element[i]
    }
    return result
  }

  override fun lineAt(offset: Int): LineNumber {
    val cursor = moveTo(metricThis = PtyLinesMonoid.charCountMetric, metricOther = offset)
    val totalLines = cursor.location(PtyLinesMonoid.linesCountMetric)
    var currentOffset = cursor.location(PtyLinesMonoid.charCountMetric)
    var i = 0
    while (i < cursor.element.size - 1 && currentOffset + cursor.element[i] <= offset) {
      currentOffset += cursor.element[i]
      i++
    }
    return (totalLines + i).line
  }

  override fun ptyLines(): PtyLines = PtyLines(this.cursor.rope(Any()))

  override fun replaceLines(fromIncluding: LineNumber, toExcluding: LineNumber, newLines: List<Int>) {
    // A reversed range is ignored, and both bounds are then clamped to the current line count.
    if (fromIncluding > toExcluding) return
    val from: Int = fromIncluding.line.coerceIn(0, lineCount)
    val to: Int = toExcluding.line.coerceIn(0, lineCount)
    val removeFor: Int = to - from
    cursor = moveTo(metricThis = PtyLinesMonoid.linesCountMetric, metricOther = from)
    var leftToRemove = removeFor
    val old = cursor.element
    val skipStart = cursor.location(PtyLinesMonoid.linesCountMetric)
    // Lines of the first leaf kept before the range; adding them lets leftToRemove count from that
    // leaf's start.
    val firstArrayPartBefore = from - skipStart
    leftToRemove += firstArrayPartBefore
    // leaves lying entirely inside the removed range are emptied one by one
    while (leftToRemove > cursor.element.size) {
      leftToRemove -= cursor.element.size
      cursor = cursor.replace(Any(), IntArray(0))
      cursor = requireNotNull(cursor.next(Any())) {
        "Unexpected end of cursor: [$fromIncluding, $toExcluding), adding ${newLines.size} lines"
      }
    }
    val tail = cursor.element
    val tailStart = leftToRemove
    val tailSize = tail.size - leftToRemove
    // Example: with leaf [4,6,2], from at index 1, one line removed and [9,9] inserted, the result
    // is [4,9,9,2].
    val newArray = IntArray(firstArrayPartBefore + newLines.size + tailSize)
    old.copyInto(destination = newArray, startIndex = 0, endIndex = firstArrayPartBefore)
    newLines.forEachIndexed { i, it -> newArray[firstArrayPartBefore + i] = it }
    tail.copyInto(destination = newArray, destinationOffset = firstArrayPartBefore + newLines.size, startIndex = tailStart)
    cursor = cursor.replace(Any(), newArray)
    val rope = cursor.rope(Any())
    // Totals are recomputed from the rope, not adjusted by the edit size.
    lineCount = rope.size(PtyLinesMonoid.linesCountMetric)
    charCount = rope.size(PtyLinesMonoid.charCountMetric)
  }

  private fun moveTo(metricThis: Metric, metricOther: Int): Rope.Cursor<IntArray> {
    val newCursor = cursor.scan(Any(), metricThis, metricOther)
    cursor = newCursor
    return newCursor
  }
}
