// Stand-in for the host's measuring of inline content (noria.ui.util): an item is rendered apart and
// measured by its recorded text in the characters of the code font.
package noria.ui.util

import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.text.charWidth
import fleet.compose.theme.theme
import noria.NoriaContext
import kotlin.math.roundToInt

class MeasureCache<T>(
  val inlayRenderer: (T) -> Unit,
  val constraints: Constraints,
  val compositionLocals: CompositionLocalMap,
) {
  private val sizes = HashMap<T, IntSize>()

  fun measureItem(item: T): IntSize = sizes.getOrPut(item) {
    val context = NoriaContext(NoriaContext.current().coroutineScope, compositionLocals.values)
    val chars = context.render { inlayRenderer(item) }.walk().sumOf { it.text?.length ?: 0 }
    val spec = theme.textSpec(TextStyleKeys.code)
    val height = (spec.fontSpec.size * spec.lineHeight).roundToInt().coerceAtMost(constraints.maxHeight)
    IntSize((chars * charWidth(spec).value).roundToInt(), if (chars > 0) height else 0)
  }
}
