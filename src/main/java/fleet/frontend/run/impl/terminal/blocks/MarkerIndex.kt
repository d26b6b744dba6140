/*
 * Serializable inline marker index type, whose companion reserves -1 as the not-found value.
 */
package fleet.frontend.run.impl.terminal.blocks

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class MarkerIndex(val value: Int) {
  companion object {
    val NOT_FOUND: MarkerIndex = MarkerIndex(-1)
  }
}
