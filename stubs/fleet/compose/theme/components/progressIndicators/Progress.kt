// Stand-in for the host's progress indicators (fleet.compose.theme.components.progressIndicators):
// recorded as "progress 40%" or, when the amount is unknown, "progress …".
package fleet.compose.theme.components.progressIndicators

import noria.shown
import kotlin.math.roundToInt

enum class ProgressBarSize { COMPACT }

/** [value] is in percent. */
fun ProgressBarDeterminate(value: Float, size: ProgressBarSize) {
  shown("progress", "progress ${value.roundToInt()}%")
}

fun ProgressBarIndeterminate(size: ProgressBarSize) {
  shown("progress", "progress …")
}

fun ProgressSpinner() {
  shown("progress", "progress …")
}
