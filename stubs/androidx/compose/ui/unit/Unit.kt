// Stand-in for the renderer's units (androidx.compose.ui.unit): plain values.
package androidx.compose.ui.unit

import kotlin.math.roundToInt

@JvmInline
value class Dp(val value: Float) : Comparable<Dp> {
  operator fun plus(other: Dp): Dp = Dp(value + other.value)
  operator fun minus(other: Dp): Dp = Dp(value - other.value)
  operator fun div(other: Dp): Float = value / other.value
  override fun compareTo(other: Dp): Int = value.compareTo(other.value)
}

val Int.dp: Dp get() = Dp(toFloat())

data class DpOffset(val x: Dp, val y: Dp)

data class DpSize(val width: Dp, val height: Dp)

data class IntSize(val width: Int, val height: Int)

/**
 * Holds only maxHeight; Compose's Constraints also carries minimum and width bounds.
 */
data class Constraints(val maxHeight: Int)

/** Pixels per dp. */
class Density(val density: Float) {
  fun Dp.roundToPx(): Int = (value * density).roundToInt()
  fun Int.toDp(): Dp = Dp(this / density)
}
