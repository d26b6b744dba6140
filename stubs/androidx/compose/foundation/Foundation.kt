// Stand-in for the renderer's basic modifiers (androidx.compose.foundation): kept as values, never painted.
package androidx.compose.foundation

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Only records the colour; unlike Compose, nothing is drawn.
 */
fun Modifier.background(color: Color): Modifier = then("background", color)

fun Modifier.border(width: Dp, color: Color): Modifier = then("border", width to color)

fun Modifier.focusGroup(): Modifier = then("focusGroup")

fun Modifier.hoverable(interactionSource: MutableInteractionSource): Modifier = then("hoverable", interactionSource)
