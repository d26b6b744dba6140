// Stand-in for the host's split view (noria.ui.components.split): both parts are recorded, first then
// second; sizes are kept as values.
package noria.ui.components.split

import androidx.compose.ui.unit.Dp
import noria.NoriaContext
import noria.StateCell
import noria.shown

enum class SplitDirection { VERTICAL, HORIZONTAL }

enum class SplitPart { FIRST }

sealed class StretchPolicy {
  data class PartPreserve(val part: SplitPart, val originalStart: Dp, val minimumDimension: Dp, val snap: Snap) : StretchPolicy()

  sealed class Snap {
    data object Disabled : Snap()
  }
}

data class SplitState(val firstPartSize: Dp) {
  companion object {
    fun fromPolicy(policy: StretchPolicy): SplitState = when (policy) {
      is StretchPolicy.PartPreserve -> SplitState(policy.originalStart)
    }
  }
}

class SplitBuilder internal constructor() {
  internal var firstPart: NoriaContext.() -> Unit = {}
  internal var secondPart: NoriaContext.() -> Unit = {}

  fun first(content: NoriaContext.() -> Unit) {
    firstPart = content
  }

  fun second(content: NoriaContext.() -> Unit) {
    secondPart = content
  }
}

fun splitView(direction: SplitDirection, splitState: StateCell<SplitState>, stretchPolicy: StretchPolicy,
              body: SplitBuilder.() -> Unit) {
  val parts = SplitBuilder().apply(body)
  val context = NoriaContext.current()
  shown("split", null) {
    parts.firstPart(context)
    parts.secondPart(context)
  }
}
