/*
 * A node predicate that rejects every JSON element, whatever it holds.
 */
package fleet.frontend.run.impl

import kotlinx.serialization.json.JsonElement

object EditCopyNodeFilter : (JsonElement) -> Boolean {
  override fun invoke(t: JsonElement): Boolean = false
}
