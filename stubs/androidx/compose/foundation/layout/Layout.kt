// Stand-in for the renderer's layout containers (androidx.compose.foundation.layout): containers only
// record their children; sizes and spacing are kept on the modifier.
package androidx.compose.foundation.layout

import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import noria.shown

object Arrangement {
  class Horizontal internal constructor(name: String)

  val SpaceBetween: Horizontal = Horizontal("spaceBetween")

  fun spacedBy(space: Dp): Horizontal = Horizontal("spacedBy ${space.value}")
}

interface RowScope {
  fun Modifier.weight(weight: Float): Modifier = then("weight", weight)
}

private object RowScopeInstance : RowScope

fun Row(
  modifier: Modifier = Modifier,
  horizontalArrangement: Arrangement.Horizontal? = null,
  verticalAlignment: Alignment? = null,
  content: RowScope.() -> Unit,
) {
  // The horizontalArrangement and verticalAlignment arguments are dropped, unlike Compose's Row,
  // which spaces and aligns its children by them.
  shown("layout", null, modifier) { RowScopeInstance.content() }
}

fun Column(modifier: Modifier = Modifier, content: () -> Unit) {
  shown("layout", null, modifier, body = content)
}

fun Box(modifier: Modifier, content: () -> Unit = {}) {
  shown("layout", null, modifier, body = content)
}

/** Empty space: nothing is shown. */
fun Spacer(modifier: Modifier) {}

fun Modifier.fillMaxHeight(): Modifier = then("fillMaxHeight")

fun Modifier.fillMaxSize(): Modifier = then("fillMaxSize")

fun Modifier.height(height: Dp): Modifier = then("height", height)

fun Modifier.width(width: Dp): Modifier = then("width", width)

fun Modifier.widthIn(max: Dp): Modifier = then("widthIn", max)

fun Modifier.padding(horizontal: Dp = 0.dp, vertical: Dp = 0.dp, bottom: Dp = vertical): Modifier =
  then("padding", listOf(horizontal, vertical, bottom))
