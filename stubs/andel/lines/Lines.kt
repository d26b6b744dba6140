// Stand-in for the host's line layout (andel.lines): inlays, interlines, folds and soft wraps; layout only paints, so it is kept as values.
package andel.lines

import andel.intervals.Intervals
import andel.text.Text
import androidx.compose.ui.unit.Dp
import fleet.util.CancellationToken

interface Inlay {
  val binding: Binding

  enum class Binding { BeforeRange }
}

/** A height counted in lines. */
@JvmInline
value class LineBasedHeight(val lines: Int)

interface Interline {
  val height: LineBasedHeight
  val binding: Binding
  val focusable: Boolean
  val propagateEvents: Boolean

  enum class Binding { AboveLine }
}

interface Fold

/** Wraps lines at [softWrapVw] (infinite: never) for chars [avgCharMeasureVw] wide. */
data class FixedWidthSoftWrapBuilder(val softWrapVw: Float, val avgCharMeasureVw: Float, val isRtl: Boolean) {
  fun wrappingChanged(width: Dp, charWidth: Dp): Boolean = width.value != softWrapVw || charWidth.value != avgCharMeasureVw

  fun clone(width: Dp, charWidth: Dp): FixedWidthSoftWrapBuilder = copy(softWrapVw = width.value, avgCharMeasureVw = charWidth.value)
}

interface LinesLayout

data class LinesCache(val softWrapBuilder: FixedWidthSoftWrapBuilder) : LinesLayout

fun layoutLines(
  text: Text,
  inlays: Intervals<Long, Inlay>,
  interlines: Intervals<Long, Interline>,
  inlayMeasurer: (Inlay) -> Dp,
  folds: Intervals<Long, Fold>,
  foldMeasurer: (Fold) -> Dp,
  softWrapBuilder: FixedWidthSoftWrapBuilder,
  cancellationToken: CancellationToken,
): LinesCache {
  cancellationToken.checkCancelled()
  return LinesCache(softWrapBuilder)
}
