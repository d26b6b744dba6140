// Stand-in for the renderer's custom layouts (androidx.compose.ui.layout): the contents are recorded
// in order; the measure policy is kept, the stand-in does not measure.
package androidx.compose.ui.layout

import androidx.compose.ui.Modifier
import noria.NoriaContext
import noria.shown

class MultiContentMeasurePolicy(measure: Function<*>)

fun NoriaContext.Layout(contents: List<NoriaContext.() -> Unit>, modifier: Modifier, measurePolicy: MultiContentMeasurePolicy) {
  shown("layout", null, modifier) { contents.forEach { it(this) } }
}
